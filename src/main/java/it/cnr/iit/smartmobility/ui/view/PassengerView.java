/*
 * Shows one passenger as a round photo, a name and a row of five stars filled according to the
 * passenger's reputation. setPassenger binds the data and must run before a tap, since the click
 * handler reads the stored passenger. Tapping opens that user's profile, except when the passenger
 * is the signed-in user, who is shown as "you" instead of by name.
 */
package it.cnr.iit.smartmobility.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.activity.UserProfileActivity;

public class PassengerView extends LinearLayout implements View.OnClickListener {

    private CircleImageView image;
    private TextView name;
    private ImageView[] rating;

    private User passenger;


    public PassengerView(Context context) {
        super(context);
        createView(context);

        if (!isInEditMode()) {
            // No click handling is set in the layout editor preview.
            setOnClickListener(this);
        }
    }


    public PassengerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);

        if (!isInEditMode()) {
            setOnClickListener(this);
        }
    }


    private void createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.passenger_view, this, true);
        // inflate returns this view itself, so these params give it width 0 and weight 1, letting
        // it share a horizontal row equally with its siblings.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        image = (CircleImageView) view.findViewById(R.id.passenger_user_image);
        name = (TextView) view.findViewById(R.id.passenger_user_name);
        // The five star views are kept in display order so the binding loop can fill them by
        // index.
        rating = new ImageView[5];
        rating[0] = (ImageView) view.findViewById(R.id.passenger_user_rating_1);
        rating[1] = (ImageView) view.findViewById(R.id.passenger_user_rating_2);
        rating[2] = (ImageView) view.findViewById(R.id.passenger_user_rating_3);
        rating[3] = (ImageView) view.findViewById(R.id.passenger_user_rating_4);
        rating[4] = (ImageView) view.findViewById(R.id.passenger_user_rating_5);
    }


    public void setPassenger(User passenger) {
        this.passenger = passenger;

        // Bind image
        Tools.loadUserImageInView(getContext(), passenger, image);

        // Bind name
        name.setText(passenger.equals(User.getCurrentUser(getContext())) ? getContext().getResources().getString(R.string.you)
                : String.format("%s %s", passenger.firstname, passenger.lastname));

        // Bind rating
        for (int i = 0; i < rating.length; i++) {
            // Stars before the reputation value are filled and the rest are outlined; e.g. a
            // reputation of 3 gives three filled stars and two outlines.
            if (i < passenger.reputation) {
                rating[i].setImageResource(R.drawable.ic_star_black_18dp);
            } else {
                rating[i].setImageResource(R.drawable.ic_star_border_black_18dp);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The profile is not opened for the signed-in user's own entry.
        if (!passenger.equals(User.getCurrentUser(getContext()))) {
            UserProfileActivity.showUserProfile(getContext(), passenger);
        }
    }
}

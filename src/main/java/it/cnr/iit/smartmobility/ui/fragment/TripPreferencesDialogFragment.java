/*
 * Builds a dialog that loads the current user's stored smoking, neighbors, music and colleagues
 * preferences into rating bars and hands the edited ratings and the same-sex switch state to a
 * registered listener when OK is pressed. The listener must be set through
 * setOnTripPreferencesSelected before OK is pressed, because the positive button calls it
 * directly. The view fields are assigned only inside onCreateDialog, so they are usable only after
 * the dialog has been created.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.ui.fragment.listener.OnTripPreferencesSelected;

public class TripPreferencesDialogFragment extends DialogFragment {

    private RatingBar smokingRatingBar;
    private RatingBar neighborsRatingBar;
    private RatingBar musicRatingBar;
    private SwitchCompat sameSexSwitch;
    private View colleaguesWrapper;
    private RatingBar colleaguesRatingBar;

    private OnTripPreferencesSelected onTripPreferencesSelected;
    private ImageView genderImage;
    /**
     * Flipped on each click of the same-sex switch and used only to choose the gender icon tint.
     * The value sent to the listener comes from the switch's checked state instead.
     */
    private boolean genderSelection = false;
    private User user;

    public final static String TAG = "TripPreferencesDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called below.
        View view = inflater.inflate(R.layout.trip_preferences_dialog, null);

        genderImage = (ImageView) view.findViewById(R.id.gender_icon);
        smokingRatingBar = (RatingBar) view.findViewById(R.id.smokingRatingBar);
        neighborsRatingBar = (RatingBar) view.findViewById(R.id.neighborsRatingBar);
        musicRatingBar = (RatingBar) view.findViewById(R.id.musicRatingBar);
        colleaguesRatingBar = (RatingBar) view.findViewById(R.id.colleaguesRatingBar);
        sameSexSwitch = (SwitchCompat) view.findViewById(R.id.same_sex_switch);
        colleaguesWrapper = view.findViewById(R.id.trip_preference_colleagues_wrapper);

        // The stored preferences are converted with intValue before being shown as whole-star
        // ratings.
        user = User.getCurrentUser(getActivity());

        smokingRatingBar.setRating(user.smoke.intValue());
        neighborsRatingBar.setRating(user.neighbors.intValue());
        musicRatingBar.setRating(user.music.intValue());
        // The colleagues row is made visible every time the dialog is built, whatever the layout
        // declares.
        colleaguesWrapper.setVisibility(View.VISIBLE);
        colleaguesRatingBar.setRating(user.colleagues.intValue());

        sameSexSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts false, so the first click applies the primary tint and the next click
                // restores dark grey.
                genderSelection = !genderSelection;
                if (genderSelection) {
                    genderImage.setColorFilter(getResources().getColor(R.color.primary));
                } else {
                    genderImage.setColorFilter(getResources().getColor(R.color.dark_grey));
                }
            }
        });

        builder.setView(view);
        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // getRating returns a float and the cast truncates it, so a half-star rating of
                // 2.5 is reported as 2. Arguments go in the interface's order: smoke, neighbors,
                // music, colleagues, then the switch state.
                onTripPreferencesSelected.tripPreferencesSelected((int) smokingRatingBar.getRating(), (int) neighborsRatingBar.getRating(), (int) musicRatingBar.getRating(), (int) colleaguesRatingBar.getRating(), sameSexSwitch.isChecked());

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling closes the dialog without calling the listener, so the caller
                // receives no values.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Delegates to the default DialogFragment dismissal handling with no extra work.
        super.onDismiss(dialog);
    }

    /**
     * Needed before the user presses OK, since the positive button invokes this listener directly.
     */
    public void setOnTripPreferencesSelected(OnTripPreferencesSelected onTripPreferencesSelected) {
        this.onTripPreferencesSelected = onTripPreferencesSelected;
    }

}

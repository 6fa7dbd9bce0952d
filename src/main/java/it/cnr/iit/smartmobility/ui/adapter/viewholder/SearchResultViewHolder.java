/*
 * Binds one Trip search result to a row: driver name and photo, a five-star rating, icons for the
 * trip's preferences, one icon per seat showing occupied or free, walking distance, and a signed
 * waiting time. bindToViews looks up every child view once and keeps it in a field. populate then
 * writes the Trip's values into those fields and keeps the Trip so that getViewItem can return it.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.Tools;

public class SearchResultViewHolder extends BaseViewHolder<Trip> {

    private static final String TAG = "SearchResultViewHolder";

    /**
     * Taken from the item view and used both to load the driver's image and to resolve color
     * resources in populate.
     */
    private final Context context;
    private ImageView userImage;
    private TextView userName;
    private ImageView[] userRating;
    private ImageView prefSmoking;
    private ImageView prefNeighbors;
    private ImageView prefMusic;
	private ImageView prefColleagues;
    private ImageView[] freeSeats;
    private TextView waitingTime;
    private TextView walkingDistance;
    /**
     * Holds the Trip from the most recent populate call, and stays null until then.
     */
    private Trip trip = null;

    public SearchResultViewHolder(View itemView, OnItemSelectedListener<Trip> selectedListener) {
        super(itemView, selectedListener);
        this.context = itemView.getContext();
    }

    @Override
    protected void bindToViews(View view) {
        userImage = (ImageView) view.findViewById(R.id.search_result_user_image);
        userName = (TextView) view.findViewById(R.id.search_result_user_name);
        // Five fixed star slots: the rating shows whole stars from 0 to 5.
        userRating = new ImageView[5];
        userRating[0] = (ImageView) view.findViewById(R.id.search_result_user_rating_1);
        userRating[1] = (ImageView) view.findViewById(R.id.search_result_user_rating_2);
        userRating[2] = (ImageView) view.findViewById(R.id.search_result_user_rating_3);
        userRating[3] = (ImageView) view.findViewById(R.id.search_result_user_rating_4);
        userRating[4] = (ImageView) view.findViewById(R.id.search_result_user_rating_5);
        prefSmoking = (ImageView) view.findViewById(R.id.search_result_smoke);
        prefNeighbors = (ImageView) view.findViewById(R.id.search_result_neighbors);
        prefMusic = (ImageView) view.findViewById(R.id.search_result_music);
		prefColleagues = (ImageView) view.findViewById(R.id.search_result_colleagues);
        // Six fixed seat slots, so a trip shows at most six seat icons whatever its seat count.
        freeSeats = new ImageView[6];
        freeSeats[0] = (ImageView) view.findViewById(R.id.search_result_free_seats_1);
        freeSeats[1] = (ImageView) view.findViewById(R.id.search_result_free_seats_2);
        freeSeats[2] = (ImageView) view.findViewById(R.id.search_result_free_seats_3);
        freeSeats[3] = (ImageView) view.findViewById(R.id.search_result_free_seats_4);
        freeSeats[4] = (ImageView) view.findViewById(R.id.search_result_free_seats_5);
        freeSeats[5] = (ImageView) view.findViewById(R.id.search_result_free_seats_6);
        waitingTime = (TextView) view.findViewById(R.id.search_result_waiting_time);
        walkingDistance = (TextView) view.findViewById(R.id.search_result_walking_distance);
    }

    @Override
    public void populate(Trip trip) {
        this.trip = trip;

        Log.d(TAG, "Populating VH with Trip: " + trip);

        userName.setText(String.format("%s %s", trip.driver.firstname, trip.driver.lastname));

        Tools.loadUserImageInView(context, trip.driver, userImage);

        // Rounds the reputation to the nearest whole star: 3.6 becomes 4, so stars 0 to 3 are
        // filled and star 4 is an outline. A value of 5 or more fills all five.
        int userReputation = Math.round(trip.driver.reputation);
        for (int i = 0; i < userRating.length; i++) {
            userRating[i].setImageResource(i < userReputation ? R.drawable.ic_star_black_18dp : R.drawable.ic_star_border_black_18dp);
        }

        prefSmoking.setImageResource(Tools.SmokeIconMapping.get(trip.smoke));
		prefMusic.setImageResource(Tools.MusicIconMapping.get(trip.music));
		// A null or zero colleagues value hides the icon instead of looking up a mapping for it;
		// any other value shows the icon again, because this row view can be reused for another
		// trip.
		if (trip.colleagues == null || trip.colleagues == 0) {
            prefColleagues.setVisibility(View.GONE);
        } else {
            prefColleagues.setVisibility(View.VISIBLE);
            prefColleagues.setImageResource(Tools.ColleaguesIconMapping.get(trip.colleagues));
        }
		prefNeighbors.setImageResource(Tools.NeighborsIconMapping.get(trip.neighbors));

        Log.d(TAG, "Free seats: " + trip.freeSeats + "/" + trip.nSeats);
        // The first nSeats - freeSeats slots are marked occupied, the rest up to nSeats are free,
        // and slots past nSeats are hidden. For example, nSeats 4 and freeSeats 1 give slots 0 to
        // 2 occupied, slot 3 free, and slots 4 and 5 gone.
        for (int i = 0; i < freeSeats.length; i++) {
            if (i < trip.nSeats) {
                freeSeats[i].setVisibility(View.VISIBLE);
                // Setting the right icon
                if (i < trip.nSeats - trip.freeSeats) {
                    // This seat is already taken
                    freeSeats[i].setImageResource(R.drawable.ic_single_seat_occupied);
                } else {
                    // This seat is still free
                    freeSeats[i].setImageResource(R.drawable.ic_single_seat_free);
                }
            } else {
                freeSeats[i].setVisibility(View.GONE);
            }
        }

        walkingDistance.setText(String.format("%s mt", trip.walkingDistance));

        Log.d(TAG, "waiting min " + trip.waitingMinutes);

        // Exactly zero shows "0 min". Any other value is rounded up and shown with its sign: 2.3
        // gives "+3 min", -2.7 gives "-2 min", and -0.4 gives "+0 min".
        waitingTime.setText((trip.waitingMinutes == 0 ? "0" :
                String.format("%+d", (int) Math.ceil(trip.waitingMinutes))) + " min");
        // Zero and positive waits are shown in green and negative waits in red.
        waitingTime.setTextColor(context.getResources().getColor(
                trip.waitingMinutes >= 0 ? R.color.material_green_900 : R.color.material_red_900
        ));
    }

    @Override
    protected Trip getViewItem() {
        return trip;
    }
}

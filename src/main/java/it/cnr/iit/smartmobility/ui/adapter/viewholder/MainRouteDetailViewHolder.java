/*
 * Shows a trip in a search-result style row. It displays the driver's name and picture, a
 * five-star rating, preference icons for smoking, music, colleagues and neighbours, one seat icon
 * per seat marked occupied or free, and the start date and time. bindToViews collects the fixed
 * star and seat views into arrays, and populate walks those arrays, so the array lengths cap how
 * many stars and seats can appear.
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

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainRouteDetailViewHolder extends BaseViewHolder<Trip> {
    private static final String TAG = "SearchResultViewHolder";
    private Trip trip = null;
    private final Context context;
    private ImageView userImage;
    private TextView userName;
    /**
     * Five star views, with index 0 as the first star.
     */
    private ImageView[] userRating;
    private ImageView prefSmoking;
    private ImageView prefMusic;
    private ImageView prefColleagues;
    private ImageView prefNeighbors;
    /**
     * Six seat views. A trip with more than six seats still shows only six icons.
     */
    private ImageView[] freeSeats;
    private TextView date;

    public MainRouteDetailViewHolder(View root, OnItemSelectedListener<Trip> listener) {
        super(root, listener);
        context = root.getContext();
    }

    @Override
    protected void bindToViews(View root) {
        userImage = (ImageView) root.findViewById(R.id.search_result_user_image);
        userName = (TextView) root.findViewById(R.id.search_result_user_name);
        userRating = new ImageView[5];
        userRating[0] = (ImageView) root.findViewById(R.id.search_result_user_rating_1);
        userRating[1] = (ImageView) root.findViewById(R.id.search_result_user_rating_2);
        userRating[2] = (ImageView) root.findViewById(R.id.search_result_user_rating_3);
        userRating[3] = (ImageView) root.findViewById(R.id.search_result_user_rating_4);
        userRating[4] = (ImageView) root.findViewById(R.id.search_result_user_rating_5);
        prefSmoking = (ImageView) root.findViewById(R.id.search_result_smoke);
        prefNeighbors = (ImageView) root.findViewById(R.id.search_result_neighbors);
        prefMusic = (ImageView) root.findViewById(R.id.search_result_music);
        prefColleagues = (ImageView) root.findViewById(R.id.search_result_colleagues);
        freeSeats = new ImageView[6];
        freeSeats[0] = (ImageView) root.findViewById(R.id.search_result_free_seats_1);
        freeSeats[1] = (ImageView) root.findViewById(R.id.search_result_free_seats_2);
        freeSeats[2] = (ImageView) root.findViewById(R.id.search_result_free_seats_3);
        freeSeats[3] = (ImageView) root.findViewById(R.id.search_result_free_seats_4);
        freeSeats[4] = (ImageView) root.findViewById(R.id.search_result_free_seats_5);
        freeSeats[5] = (ImageView) root.findViewById(R.id.search_result_free_seats_6);
        date = (TextView) root.findViewById(R.id.date_tv);
    }

    @Override
    public void populate(Trip item) {
        this.trip = item;
        Log.d(TAG, "Populating VH with Trip: " + trip);
        userName.setText(String.format("%s %s", item.driver.firstname, item.driver.lastname));
        Tools.loadUserImageInView(context, item.driver, userImage);
        // Math.round sets the number of filled stars. For example, 3.5 gives 4 and 3.4 gives 3.
        // Values above 5 fill all five stars, and values of 0 or less fill none.
        int reputation = Math.round(item.driver.reputation);
        for (int i = 0; i < userRating.length; i++) {
            // Each index below reputation gets a filled star and every other index gets an
            // outline, so a reused row never keeps stars from a previous trip.
            userRating[i].setImageResource(i < reputation ? R.drawable.ic_star_black_18dp : R.drawable.ic_star_border_black_18dp);
        }
        // The icons come from Tools mappings keyed by the trip's preference values.
        prefSmoking.setImageResource(Tools.SmokeIconMapping.get(item.smoke));
        prefMusic.setImageResource(Tools.MusicIconMapping.get(item.music));
        // A null or 0 colleagues value hides the icon entirely. Otherwise the icon is made VISIBLE
        // again, because a reused row may have hidden it for an earlier trip.
        if (item.colleagues == null || item.colleagues == 0) {
            prefColleagues.setVisibility(View.GONE);
        } else {
            prefColleagues.setVisibility(View.VISIBLE);
            prefColleagues.setImageResource(Tools.ColleaguesIconMapping.get(item.colleagues));
        }
        prefNeighbors.setImageResource(Tools.NeighborsIconMapping.get(item.neighbors));
        Log.d(TAG, "Free seats: " + item.freeSeats + "/" + item.nSeats);
        // Example: nSeats 4 and freeSeats 1 make indices 0 to 2 occupied (i < 3), index 3 free,
        // and indices 4 and 5 GONE.
        for (int i = 0; i < freeSeats.length; i++) {
            if (i < item.nSeats) {
                // Visibility is set again for every shown seat because reused rows may have seats
                // left GONE by a trip with fewer seats.
                freeSeats[i].setVisibility(View.VISIBLE);
                if (i < item.nSeats - item.freeSeats) {
                    freeSeats[i].setImageResource(R.drawable.ic_single_seat_occupied);
                } else {
                    freeSeats[i].setImageResource(R.drawable.ic_single_seat_free);
                }
            } else {
                freeSeats[i].setVisibility(View.GONE);
            }
        }

        // Built on each populate. It shows the weekday, the day, the stand-alone month and the
        // 24-hour time in the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE d LLL HH:mm",
                                                        Locale.getDefault());
        // Wrapping in "%s" returns the formatted text unchanged.
        date.setText(String.format("%s", format.format(item.startTime)));
    }

    @Override
    protected Trip getViewItem() {
        return trip;
    }
}

/*
 * Looks up the ride-type icon and the day, time and itinerary text views of an upcoming-ride row
 * in bindToViews. In populate, a Trip passed in changes none of them and is not kept.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;

public class UpcomingViewHolder extends BaseViewHolder<Trip> {

    private ImageView rideType;
    private TextView rideDay;
    private TextView rideTime;
    private TextView rideItinerary;

    public UpcomingViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void bindToViews(View view) {
        rideType = (ImageView) view.findViewById(R.id.ride_type);
        rideDay = (TextView) view.findViewById(R.id.ride_day);
        rideTime = (TextView) view.findViewById(R.id.ride_time);
        rideItinerary = (TextView) view.findViewById(R.id.ride_itinerary);
    }

    @Override
    public void populate(Trip trip) {
    }

    @Override
    protected Trip getViewItem() {
        // Returns null whatever was passed to populate.
        return null;
    }

}

/*
 * Shows a ride the user offers: its start time, its start and end addresses, and a passenger list
 * rebuilt on every populate. Each passenger row shows the passenger's picture, full name and an
 * address found by geocoding the passenger's intersection start point. A trip with no passengers
 * gets a single placeholder row instead.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.content.Context;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Passenger;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.Tools;

import java.util.Locale;

public class OfferedRidesViewHolder extends BaseViewHolder<Trip> {
    private static final String TAG = "OfferedRidesViewHolder";

    private Trip trip = null;
    private final Context context;
    private TextView startingPoint;
    private TextView destination;
    private TextView tripTime;
    private LinearLayout passengersLinearLayout;
    /**
     * Created once per holder with the device locale and reused for every passenger on every
     * populate.
     */
    private Geocoder geocoder;

    public OfferedRidesViewHolder(View root, OnItemSelectedListener<Trip> listener) {
        super(root, listener);
        context = root.getContext();
        // Created after super() returns, so it exists only from populate onward.
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    protected void bindToViews(View root) {
        tripTime = (TextView) root.findViewById(R.id.offered_rides_time);
        startingPoint = (TextView) root.findViewById(R.id.offered_rides_starting_point);
        destination = (TextView) root.findViewById(R.id.offered_rides_destination);
        passengersLinearLayout = (LinearLayout) root.findViewById(R.id.passengers_ll);
    }

    @Override
    public void populate(Trip item) {
        this.trip = item;
        tripTime.setText(Tools.getDateTimeTripString(item.startTime,context));
        startingPoint.setText(item.startAddress);
        destination.setText(item.endAddress);

        // Cleared first because the holder is reused. Without this, passenger rows from earlier
        // trips would pile up under the new ones.
        passengersLinearLayout.removeAllViews();
        // A null list and an empty list both produce the single no-passengers row.
        if (item.passengers == null || item.passengers.isEmpty()) {
            View passengerView = LayoutInflater.from(passengersLinearLayout.getContext())
                    .inflate(R.layout.my_ride_no_passengers_entry, passengersLinearLayout, false);
            passengersLinearLayout.addView(passengerView);
        } else {
            for (Passenger passenger : item.passengers) {
                // The entry is inflated against the container so it gets matching layout params,
                // but it is not attached until addView below.
                View passengerView =
                        LayoutInflater.from(passengersLinearLayout.getContext())
                                .inflate(R.layout.my_ride_passenger_entry, passengersLinearLayout,
                                        false);

                ImageView imageView = (ImageView) passengerView.findViewById(R.id.pass_image);
                Tools.loadUserImageInView(context, passenger.user, imageView);
                TextView nameText = (TextView) passengerView.findViewById(R.id.passenger_name);
                // The first and last names are joined with a single space.
                nameText.setText(passenger.user.firstname + " " + passenger.user.lastname);
                TextView addrText = (TextView) passengerView.findViewById(R.id.intersection_address);
                // The address text is the result of Tools.geocodePoint applied with the shared
                // geocoder to the passenger's intersection start point.
                addrText.setText(Tools.geocodePoint(geocoder, passenger.intersectionStartPoint));

                passengersLinearLayout.addView(passengerView);
            }
        }

    }

    @Override
    protected Trip getViewItem() {
        return trip;
    }

}

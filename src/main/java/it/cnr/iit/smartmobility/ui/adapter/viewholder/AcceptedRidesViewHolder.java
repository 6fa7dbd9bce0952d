/*
 * Shows one accepted trip as a list row: the driver's full name and picture, the formatted start
 * time, and the start and end addresses. The base constructor calls bindToViews to look up the
 * child views. populate then fills those views from a Trip and keeps it, so that a row click
 * passes that Trip to the listener through getViewItem.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.Tools;

public class AcceptedRidesViewHolder extends BaseViewHolder<Trip> {
    private static final String TAG = "AcceptedRidesViewHolder";

    /**
     * Stays null until populate runs, so a click on a row that was never populated passes null to
     * the listener.
     */
    private Trip trip = null;
    /**
     * Assigned only after super() returns, so bindToViews, which runs inside the base constructor,
     * cannot use it. populate can.
     */
    private final Context context;
    /**
     * The view fields have no initializer on purpose. They are assigned by bindToViews during
     * super(), and a field initializer would run afterwards and overwrite them.
     */
    private ImageView userImage;
    private TextView userName;
    private TextView startingPoint;
    private TextView destination;
    private TextView tripTime;

    public AcceptedRidesViewHolder(View root, OnItemSelectedListener<Trip> listener) {
        super(root, listener);
        context = root.getContext();
    }

    @Override
    protected void bindToViews(View root) {
        userImage = (ImageView) root.findViewById(R.id.accepted_rides_user_image);
        userName = (TextView) root.findViewById(R.id.accepted_rides_user_name);
        tripTime = (TextView) root.findViewById(R.id.accepted_rides_time);
        startingPoint = (TextView) root.findViewById(R.id.accepted_rides_starting_point);
        destination = (TextView) root.findViewById(R.id.accepted_rides_destination);

    }
    @Override
    public void populate(Trip item) {
        this.trip = item;
        userName.setText(String.format("%s %s", item.driver.firstname, item.driver.lastname));
        Tools.loadUserImageInView(context, item.driver, userImage);
        tripTime.setText(Tools.getDateTimeTripString(item.startTime, context));
        startingPoint.setText(item.startAddress);
        destination.setText(item.endAddress);
    }

    @Override
    protected Trip getViewItem() {
        return trip;
    }

}

/*
 * Renders a RouteCluster row. It shows a static map of the start and destination cities loaded
 * into an image view by Picasso, a trip count, the two cities labelled (A) and (B), and the range
 * of start dates. The two count strings are read from resources once per holder and reused on
 * every populate. The date format is also created once per holder.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.RouteCluster;
import it.cnr.iit.smartmobility.toolbox.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClusterViewHolder extends BaseViewHolder<RouteCluster> {
    private static final String TAG = "ClusterViewHolder";
    private RouteCluster cluster;
    private final Activity activity;
    private ImageView mapContainer;
    /**
     * These fields are filled by bindToViews during super(), so they carry no initializer that
     * would overwrite them.
     */
    private TextView from, to, between, trips;
    /**
     * tripString is used as is for a count of one or less. tripsString is a format string that
     * receives the count.
     */
    private final String tripString, tripsString;
    /**
     * Formats an abbreviated weekday, the day number and an abbreviated month in the device
     * locale. Its initializer runs after super(), so it is not available inside bindToViews.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());

    /**
     * The Activity serves as the context for building the map URL and for Picasso.
     */
    public ClusterViewHolder(View root, OnItemSelectedListener<RouteCluster> listener, Activity activity) {
        super(root, listener);
        this.activity = activity;
        tripString = root.getContext().getString(R.string.nr_trip);
        tripsString = root.getContext().getString(R.string.nr_trips);
    }

    @Override
    protected void bindToViews(View root) {
        mapContainer = (ImageView) root.findViewById(R.id.cluster_map);
        trips = (TextView) root.findViewById(R.id.cluster_trips);
        from = (TextView) root.findViewById(R.id.cluster_from);
        to = (TextView) root.findViewById(R.id.cluster_to);
        between = (TextView) root.findViewById(R.id.cluster_between);
    }

    @Override
    public void populate(RouteCluster item) {
        this.cluster = item;
        String mapUrl = Tools.getStaticMapUrlForMarkers(activity, item.startCity, item.destCity);
        Log.d(TAG, "Map URL: " + mapUrl);
        // The primary colour is shown as a placeholder until the map image arrives, and the
        // request targets mapContainer.
        Picasso.with(activity)
                .load(mapUrl)
                .placeholder(R.color.primary).
                into(mapContainer);

        Log.d(TAG, "populate: width " + mapContainer.getWidth() +
                    " height "+mapContainer.getHeight()
        );

        // Example: numberOfTrips 3 gives tripsString formatted with 3. A count of 1, or even 0,
        // gives the plain tripString.
        trips.setText(item.numberOfTrips > 1 ? String.format(tripsString, item.numberOfTrips) : tripString);
        from.setText("(A) " + item.startCity);
        to.setText("(B) " + item.destCity );
        // minStart and maxStart are millisecond times wrapped in Date, shown as "earliest -
        // latest".
        between.setText(String.format("%s - %s",
                        dateFormat.format(new Date(item.minStart)),
                        dateFormat.format(new Date(item.maxStart))
                    )
        );
    }

    @Override
    protected RouteCluster getViewItem() {
        return cluster;
    }
}

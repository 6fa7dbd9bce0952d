/*
 * Lists Ciclopi entries with their free bikes, empty slots and last update time, plus the distance
 * from a position when one is passed in. onCreate asks the default CiclopiManager for data with
 * this activity as the callback, and onDataAvailable builds a fresh adapter over the returned list
 * each time it is called. The reference position comes from optional lat and lng intent extras;
 * when either is missing or zero, no distance is shown.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Ciclopi;
import it.cnr.iit.smartmobility.toolbox.CiclopiManager;

import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CiclopiListActivity extends AppCompatActivity implements CiclopiManager.CiclopiInterface {
    private static final String TAG = "CiclopiListActivity" ;

    @Override
    public void onBackPressed() {

        // Back starts MainActivity explicitly and finishes, so leaving this screen lands on
        // MainActivity whatever opened it.
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_ciclopi);
        // Joda needs its time zones before the list shows the update times in the phone's zone.
        JodaTimeAndroid.init(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.ciclopi_toolbar);
        setSupportActionBar(toolbar);

        // Up navigation only when the intent flags are not exactly NO_HISTORY
        if (Intent.FLAG_ACTIVITY_NO_HISTORY != getIntent().getFlags()) {

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // This activity is passed as the CiclopiInterface whose onDataAvailable receives the list
        // and builds the view.
        final CiclopiManager ciclopiManager = CiclopiManager.getDefault(this);
        ciclopiManager.fetchData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDataAvailable(List<Ciclopi> ciclopi) {

        // 0.0 for both means no reference position; the adapter then skips distances.
        double lat = 0.0;
        double lng = 0.0;

        if ((getIntent() != null ) && (getIntent().getExtras() != null )) {

            Bundle extras = getIntent().getExtras();
            // Both extras are needed; one alone is ignored.
            if (extras.containsKey("lat") && extras.containsKey("lng")) {
                lat = extras.getDouble("lat");
                lng = extras.getDouble("lng");
            }
        }

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ciclopi_recycler_view);
        // A new adapter is made for each callback, so each delivery replaces the list rather than
        // adding to it.
        final CiclopiAdapter adapter = new CiclopiAdapter(ciclopi, lat, lng);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size lets RecyclerView skip relayout of the list view itself when items change,
        // since its size does not depend on the content.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Binds each item's counts, name, formatted update time and optional distance into a
     * list_item_ciclopi_result row.
     */
    public class CiclopiAdapter extends RecyclerView.Adapter<CiclopiAdapter.ViewHolder> {
        private List<Ciclopi> items;
        /**
         * The pattern has no fractional seconds, so the text after the first '.' is cut off before
         * parsing. The timestamps are in UTC.
         */
        private DateTimeFormatter inputFormat  = DateTimeFormat.forPattern( "yyyy-MM-dd'T'HH:mm:ss" ).withZoneUTC();
        /**
         * No zone is set, so times print in the device's default zone, which makes the UTC input
         * show as local time.
         */
        private DateTimeFormatter outputFormat = DateTimeFormat.forPattern( "HH:mm");
        private double lat, lng;

        CiclopiAdapter(List<Ciclopi> ciclopi, double lat, double lng) {

            this.items = ciclopi;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_ciclopi_result, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final Ciclopi ciclopi = items.get(position);
            holder.emptySlotsTV.setText(String.valueOf(ciclopi.empty_slots));
            holder.freeBikesTV.setText(String.valueOf(ciclopi.free_bikes));
            holder.nameTV.setText(ciclopi.name);

            // The timestamp must contain a '.', otherwise substring(0, -1) throws. For example,
            // "2016-05-03T14:07:12.345" parses as 14:07:12 UTC and is displayed in the phone's
            // time zone, as "16:07" in Italy in summer.
            long time = inputFormat.parseMillis(ciclopi.timestamp.substring(0, ciclopi.timestamp.indexOf(".")));
            String date = getString(R.string.ciclopi_last_update) + " " + outputFormat.print(time);
            holder.lastUpdateTV.setText(date);

            // A coordinate of exactly 0.0 on either axis counts as no position, so no distance is
            // computed.
            if (lat != 0.0 && lng != 0.0) {

                float results[] = new float[1];
                Location.distanceBetween(lat, lng, ciclopi.latitude, ciclopi.longitude, results);
                // distanceBetween gives metres. Below 1000 they are shown truncated, so 850.7
                // gives "850 m"; above that, whole kilometres are shown truncated, so 1850 gives
                // "1 Km".
                String distanceLabel = results[0] < 1000 ? String.valueOf ((int) results[0]) + " m"
                                        : String.valueOf((int) results[0] / 1000) + " Km";
                holder.ciclopiDistanceTV.setText(distanceLabel);
            }
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        /**
         * Caches the row's views; the two caption labels are set here once per inflated row, not
         * on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public CoordinatorLayout mCoordinatorLayout;
            public TextView emptySlotsTV, freeBikesTV, nameTV, lastUpdateTV, ciclopiDistanceTV;
            public RecyclerView mRecyclerView;

            ViewHolder(View view) {
                super(view);

                nameTV = (TextView) view.findViewById(R.id.ciclopi_zone_name);
                emptySlotsTV = (TextView) view.findViewById(R.id.ciclopi_empty_slots);
                freeBikesTV = (TextView) view.findViewById(R.id.ciclopi_free_bikes);
                lastUpdateTV = (TextView) view.findViewById(R.id.ciclopi_last_update);
                mRecyclerView = (RecyclerView) view.findViewById(R.id.ciclopi_recycler_view);
                ciclopiDistanceTV = (TextView) view.findViewById(R.id.ciclopi_distance);

                TextView bikesLabel = (TextView) view.findViewById(R.id.available_bikes_label);
                bikesLabel.setText(R.string.ciclopi_bikes);
                TextView slotsLabel = (TextView) view.findViewById(R.id.empty_slot_label);
                slotsLabel.setText(R.string.ciclopi_slots);
            }
        }
    }
}

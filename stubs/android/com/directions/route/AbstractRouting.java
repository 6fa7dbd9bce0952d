// Stand-in for Google-Directions-Android 1.x (com.directions.route.AbstractRouting): no directions
// service is asked; the route runs in straight legs through the waypoints, and its duration comes
// from an assumed speed (driving 50 km/h, walking 5 km/h).
package com.directions.route;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractRouting extends AsyncTask<Void, Void, Route> {

    public enum TravelMode {
        DRIVING(50), WALKING(5);

        final double kmPerHour;

        TravelMode(double kmPerHour) {
            this.kmPerHour = kmPerHour;
        }
    }

    private final TravelMode travelMode;
    private final List<LatLng> waypoints;
    private final RoutingListener listener;

    AbstractRouting(TravelMode travelMode, List<LatLng> waypoints, RoutingListener listener) {
        this.travelMode = travelMode;
        this.waypoints = waypoints;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onRoutingStart();
    }

    @Override
    protected Route doInBackground(Void... params) {
        if (waypoints == null || waypoints.size() < 2) return null;
        List<LatLng> points = new ArrayList<>(waypoints);
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        double metres = 0;
        for (int i = 0; i < points.size(); i++) {
            bounds.include(points.get(i));
            if (i > 0) metres += haversine(points.get(i - 1), points.get(i));
        }
        // Unlike the library, which takes this text from the directions service's answer, the stub
        // derives it from the summed straight-line metres. For example, 7,500 m driving is 7.5 /
        // 50 * 60 = 9 min, and 150 km walking is 1,800 min, shown as "30 hours 0 mins". Any route
        // counts at least 1 min.
        int minutes = (int) Math.max(1, Math.round(metres / 1000 / travelMode.kmPerHour * 60));
        String duration = minutes < 60 ? plural(minutes, "min")
                : plural(minutes / 60, "hour") + " " + plural(minutes % 60, "min");
        String distance = metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
        return new Route(points, (int) Math.round(metres), duration, distance, bounds.build());
    }

    private static String plural(int n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    private static double haversine(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    @Override
    protected void onPostExecute(Route route) {
        if (listener == null) return;
        if (route == null) listener.onRoutingFailure();
        else listener.onRoutingSuccess(new PolylineOptions().addAll(route.getPoints()), route);
    }

    @Override
    protected void onCancelled() {
        if (listener != null) listener.onRoutingCancelled();
    }
}

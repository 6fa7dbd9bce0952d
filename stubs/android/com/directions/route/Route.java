// Stand-in for Google-Directions-Android 1.x (com.directions.route.Route): a route of straight legs.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class Route {
    private final List<LatLng> points;
    private final int length;
    private final String durationText;
    private final String distanceText;
    private final LatLngBounds bounds;

    Route(List<LatLng> points, int length, String durationText, String distanceText, LatLngBounds bounds) {
        this.points = points;
        this.length = length;
        this.durationText = durationText;
        this.distanceText = distanceText;
        this.bounds = bounds;
    }

    public String getDurationText() {
        return durationText;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** The length in metres. */
    public int getLength() {
        return length;
    }

    public LatLngBounds getLatLgnBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return "Route{" + distanceText + ", " + durationText + ", " + points.size() + " points}";
    }
}

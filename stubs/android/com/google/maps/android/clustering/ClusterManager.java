// Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils): cluster() draws one plain
// marker per item on the map, replacing the markers of the previous cluster() call.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        for (Marker marker : markers) marker.remove();
        markers.clear();
        for (T item : items) markers.add(map.addMarker(new MarkerOptions().position(item.getPosition())));
    }

    /** No cluster or item click listener is set, so the map's default behaviour runs. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}

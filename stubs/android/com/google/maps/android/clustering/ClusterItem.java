// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils before 0.5).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}

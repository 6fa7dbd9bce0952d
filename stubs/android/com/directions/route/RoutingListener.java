// Stand-in for Google-Directions-Android 1.x (com.directions.route.RoutingListener).
package com.directions.route;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener {
    void onRoutingFailure();

    void onRoutingStart();

    void onRoutingSuccess(PolylineOptions polylineOptions, Route route);

    void onRoutingCancelled();
}

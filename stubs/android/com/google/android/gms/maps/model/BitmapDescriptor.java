// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API): holds a resource id or a Bitmap.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final Object value;

    BitmapDescriptor(Object value) {
        this.value = value;
    }
}

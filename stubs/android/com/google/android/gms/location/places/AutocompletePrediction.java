// Stand-in for com.google.android.gms.location.places.AutocompletePrediction (old Places API of Google Play services).
package com.google.android.gms.location.places;

public interface AutocompletePrediction {
    String getDescription();

    String getPlaceId();
}

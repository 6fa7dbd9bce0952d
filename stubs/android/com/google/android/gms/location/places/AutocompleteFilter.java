// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (old Places API of Google Play services); the app passes only null.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}

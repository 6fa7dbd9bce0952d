/*
 * Holds a latitude/longitude pair that converts to and from Maps LatLng, PostGIS point text and
 * Parcels. Two points compare by latitude and then longitude. Closeness is tested by straight-line
 * distance in meters. Points left unparsed or built empty stay at 0.0, 0.0, which isZero reports.
 */
package it.cnr.iit.smartmobility.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.toolbox.Address;

public class GeoPoint implements Parcelable, Comparable {
    public double latitude;
    public double longitude;

    private GeoPoint(Parcel parcel) {
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint() {
    }

    /**
     * Expects "POINT(lon lat)". For "POINT(10.4 43.7)", splitting on spaces gives "POINT(10.4" and
     * "43.7)". Longitude is the text after "(" and latitude the text before ")". Any other token
     * count leaves both at 0.0.
     */
    public GeoPoint(String postGisPoint) {
        if (null != postGisPoint && postGisPoint.split(" ").length == 2 ) {
            longitude = Double.parseDouble(postGisPoint.split(" ")[0].split("\\(")[1]);
            latitude = Double.parseDouble(postGisPoint.split(" ")[1].split("\\)")[0]);
        }
    }

    /**
     * With separateBy true it parses "POINT(lon lat)" like the single-argument constructor; with
     * false it parses bare "lon lat", e.g. "10.4 43.7".
     */
    public GeoPoint(String postGisPoint, boolean separateBy) {
        if (separateBy) {
            if (null != postGisPoint && postGisPoint.split(" ").length == 2) {
                longitude = Double.parseDouble(postGisPoint.split(" ")[0].split("\\(")[1]);
                latitude = Double.parseDouble(postGisPoint.split(" ")[1].split("\\)")[0]);
            }
        } else {
            if (null != postGisPoint && postGisPoint.split(" ").length == 2) {
                longitude = Double.parseDouble(postGisPoint.split(" ")[0]);
                latitude = Double.parseDouble(postGisPoint.split(" ")[1]);
            }
        }
    }

    /**
     * Returns null rather than a zero point when the address has no coordinates.
     */
    public static GeoPoint fromAddress(@NonNull Address address) {
        GeoPoint point = null;
        if (address.latLng != null) {
            point = new GeoPoint();
            point.latitude = address.latLng.latitude;
            point.longitude = address.latLng.longitude;
        }

        return point;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Writes longitude first, matching what the string constructors read back.
     */
    public String toPostGisPoint() { return String.format("POINT(%s %s)", longitude, latitude); }

    @Override
    public int compareTo(@NonNull Object o) {
        // Ordering is by latitude, then by longitude on ties. A non-GeoPoint argument throws
        // ClassCastException.
        int byLatitude = Double.compare(this.latitude, ((GeoPoint) o).latitude);
        return byLatitude != 0 ? byLatitude : Double.compare(this.longitude, ((GeoPoint) o).longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public boolean equals(Object obj) {
        // Coordinates are compared exactly, so points a tiny fraction apart are unequal; isNearTo
        // handles tolerance.
        return obj instanceof GeoPoint &&
                ((GeoPoint) obj).latitude == this.latitude &&
                ((GeoPoint) obj).longitude == this.longitude;
    }

    public boolean isZero() {
        return 0.0 == latitude && 0.0 == longitude;
    }

    @Override
    public String toString () {
        return String.format("%f, %f", latitude, longitude);
    }

    public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
        public GeoPoint createFromParcel(Parcel in ) {
            return new GeoPoint(in);
        }

        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };

    public boolean isNearTo(GeoPoint point) {
        float distance[] = new float[1];
        Location.distanceBetween(point.latitude, point.longitude, latitude, longitude, distance);
        // Location.distanceBetween puts the distance in meters into distance[0], so points up to
        // 22 m apart count as near.
        return distance[0] <= 22.0f; // 22 meters accuracy
    }

    public boolean isNearTo(GeoPoint point, float radius) {
        float distance[] = new float[1];
        Location.distanceBetween(point.latitude, point.longitude, latitude, longitude, distance);
        return distance[0] <= radius;
    }
}

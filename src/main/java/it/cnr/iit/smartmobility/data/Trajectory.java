/*
 * Holds an ordered list of points for a route. It can be built from Maps LatLng values or read
 * back from a Parcel. The first and last points are its start and destination.
 */
package it.cnr.iit.smartmobility.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.toolbox.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Trajectory implements Parcelable {
    public ArrayList<GeoPoint> points;
    private static final Pattern PointPatter = Pattern.compile("^lat/lng: \\((.*),(.*)\\)$");

    private Trajectory (Parcel in) {
        // When the Parcel holds a null array, points stays null instead of becoming empty.
        Parcelable[] parcelables = in.readParcelableArray(GeoPoint.class.getClassLoader());
        if (null != parcelables) {
            // readParcelableArray returns Parcelable[], so the elements are copied into a
            // GeoPoint[]; any element of another type would throw ArrayStoreException.
            GeoPoint[] parcePoints = Arrays.copyOf(parcelables,
                    parcelables.length, GeoPoint[].class);
            points = new ArrayList<>();
            for (GeoPoint point : parcePoints)
                points.add(point);
        }
    }

    public Trajectory () {
        points = new ArrayList<>();
    }

    public Trajectory (List<LatLng> latLngs) {
        this();
        for (LatLng latLng : latLngs)
            points.add(new GeoPoint(latLng.latitude, latLng.longitude));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Points are written as an array in list order, so the Parcel constructor restores the
        // same order.
        dest.writeParcelableArray(points.toArray(new GeoPoint[points.size()]), flags);
    }

    public static final Creator<Trajectory> CREATOR = new Creator<Trajectory>() {
        public Trajectory createFromParcel(Parcel in ) {
            return new Trajectory(in);
        }

        public Trajectory[] newArray(int size) {
            return new Trajectory[size];
        }
    };

    /**
     * Both ends need a non-empty list; an empty one throws IndexOutOfBoundsException.
     */
    public GeoPoint getStartingPoint () { return points.get(0); }

    public GeoPoint getDestination () { return points.get(points.size()-1); }

    /**
     * Compares the first point with Address.getCNRAddress() using that object's equals method.
     */
    public boolean fromCNR () { return Address.getCNRAddress().equals(getStartingPoint()); }
}

/*
 * Holds a user taking part in a trip, with the intersection start and destination points and start
 * time. It is carried between Android components as a Parcelable.
 */
package it.cnr.iit.smartmobility.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

public class Passenger implements Parcelable {
    public GeoPoint intersectionStartPoint;
    public GeoPoint intersectionDestPoint;
    public Timestamp intersectionStartTime;
    public User user;

    public Passenger () {

    }

    public Passenger (Parcel input) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other corrupts the data.
        intersectionStartPoint = input.readParcelable(GeoPoint.class.getClassLoader());
        intersectionDestPoint = input.readParcelable(GeoPoint.class.getClassLoader());
        long timeMillis = input.readLong();
        // A stored 0 stands for a null time, mirroring writeToParcel.
        intersectionStartTime = 0 == timeMillis ? null : new Timestamp(timeMillis);
        user = input.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // user and both points must be non-null here, since their toString is called directly.
        return String.format("%s @ %s (%s - %s)",
                user.toString(), intersectionStartTime,
                intersectionStartPoint.toString(), intersectionDestPoint.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(intersectionStartPoint, flags);
        dest.writeParcelable(intersectionDestPoint, flags);
        // A null time is written as 0, so a time of exactly the epoch also comes back as null.
        dest.writeLong(intersectionStartTime == null ? 0 : intersectionStartTime.getTime());
        dest.writeParcelable(user, flags);
    }

    public static final Parcelable.Creator<Passenger> CREATOR = new Parcelable.Creator<Passenger>() {
        public Passenger createFromParcel(Parcel in ) {
            return new Passenger(in);
        }

        public Passenger[] newArray(int size) {
            return new Passenger[size];
        }
    };
}

/*
 * Holds a trip's data (seats, events, times, addresses, driver, passengers, preference flags and
 * ranking values) and moves it between Android components as a Parcelable, or to and from JSON
 * through the Gson built by getGson. writeToParcel and the private Parcel constructor must write
 * and read the same fields in the same order, with -1.0 standing in for a null ranking value.
 * CREATOR hands each parcel to that constructor. Equality rests on tripId alone, and
 * getPassengerForUser finds the passenger that wraps a given user.
 */
package it.cnr.iit.smartmobility.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.cnr.iit.smartmobility.toolbox.network.Adapters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Trip implements Parcelable {
    /**
     * Both constructors set smoke, colleagues, neighbors and music to 1. tripId, nSeats, freeSeats
     * and length must be set before writeToParcel, because writing them unboxes each Integer and a
     * null throws NullPointerException.
     */
    public Integer tripId, nSeats, freeSeats, colleagues, neighbors, smoke, music;
    public Event startEvent, endEvent;
    public Timestamp startTime, arrivalTime;
    public String endAddress, startAddress, intersectionEndAddress, intersectionStartAddress;
    public User driver;
    /**
     * Starts as an empty list so the Parcel constructor can add passengers to it directly.
     */
    public List<Passenger> passengers = new ArrayList<>();
    public boolean driverSameGender;
    /**
     * These are nullable: a missing ranking value crosses a parcel as -1.0 and comes back as null.
     */
    public Float smartRankingValue, simpleRankingValue;
    public int smartRankingPosition, simpleRankingPosition, walkingDistance;
    public float waitingMinutes;

    public Trajectory trajectory;
    public Integer length;

    public GeoPoint intersectionStartPoint;
    public GeoPoint intersectionDestPoint;

    public String reason;
    public boolean selected;

    /**
     * isEmpty expects trips to be non-null; a null list makes size() throw NullPointerException.
     */
    public class ResultWrapper {
        public Integer queryId;
        public List<Trip> trips;

        public boolean isEmpty() {
            return trips.size() == 0;
        }
    }

    public Trip() {
        this.smoke = 1;
        this.colleagues = 1;
        this.neighbors = 1;
        this.music = 1;
    }

    /**
     * Builds a new Gson on each call, with Timestamp and Date adapters from Adapters, so
     * startTime, arrivalTime and any Date values use those formats.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Timestamp.class, new Adapters.TimestampTypeAdapter())
                .registerTypeAdapter(Date.class, new Adapters.DateTypeAdapter())
                .create();
    }

    @Override
    public boolean equals(Object o) {
        // Compares only tripId, so two trips with the same id are equal however else they differ;
        // this trip's tripId must be non-null.
        return (o instanceof Trip) && tripId.equals(((Trip) o).tripId);
    }


    @Override
    public String toString() {
        return String.format("ID: %s\nTime: %s --> %s\nAddress: %s --> %s (len %s)\nPrefs: (S) %s, (C) %s, (N) %s, (M) %s, (SG) %s",
                tripId, startTime, arrivalTime, startAddress, endAddress, length, smoke, colleagues, neighbors, music, driverSameGender);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only shifts every later read.
     */
    private Trip(Parcel in) {
        smoke = 1;
        colleagues = 1;
        neighbors = 1;
        music = 1;

        tripId = in.readInt();
        nSeats = in.readInt();
        freeSeats = in.readInt();
        startEvent = in.readParcelable(Event.class.getClassLoader());
        endEvent = in.readParcelable(Event.class.getClassLoader());
        // Times travel as epoch milliseconds, so both must be non-null when written.
        startTime = new Timestamp(in.readLong());
        arrivalTime = new Timestamp(in.readLong());
        trajectory = in.readParcelable(Trajectory.class.getClassLoader());
        intersectionStartAddress = in.readString();
        intersectionEndAddress = in.readString();
        startAddress = in.readString();
        endAddress = in.readString();
        intersectionStartPoint = in.readParcelable(GeoPoint.class.getClassLoader());
        intersectionDestPoint = in.readParcelable(GeoPoint.class.getClassLoader());
        smoke = in.readInt();
        colleagues = in.readInt();
        neighbors = in.readInt();
        music = in.readInt();
        driver = in.readParcelable(User.class.getClassLoader());
        waitingMinutes = in.readFloat();
        walkingDistance = in.readInt();

        // Passengers arrive as a Parcelable array and are copied into a Passenger[] so each
        // element is typed before it is added; a null array leaves the list empty.
        Parcelable[] temp = in.readParcelableArray(User.class.getClassLoader());
        if (temp != null) {
            for (Passenger p : Arrays.copyOf(temp, temp.length, Passenger[].class)) {
                passengers.add(p);
            }
        }

        // Booleans travel as ints: 1 reads back as true and any other value as false.
        driverSameGender = in.readInt() == 1;
        length = in.readInt();

        selected = in.readInt() == 1;
        // -1 marks a missing ranking value
        smartRankingValue = in.readFloat();
        if (-1.0f == smartRankingValue)
            smartRankingValue = null;
        simpleRankingValue = in.readFloat();
        if (-1.0f == simpleRankingValue)
            simpleRankingValue = null;
        smartRankingPosition = in.readInt();
        simpleRankingPosition = in.readInt();

        reason = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tripId);
        dest.writeInt(nSeats);
        dest.writeInt(freeSeats);
        dest.writeParcelable(startEvent, flags);
        dest.writeParcelable(endEvent, flags);
        dest.writeLong(startTime.getTime());
        dest.writeLong(arrivalTime.getTime());
        dest.writeParcelable(trajectory, flags);
        dest.writeString(intersectionStartAddress);
        dest.writeString(intersectionEndAddress);
        dest.writeString(startAddress);
        dest.writeString(endAddress);
        dest.writeParcelable(intersectionStartPoint, flags);
        dest.writeParcelable(intersectionDestPoint, flags);
        dest.writeInt(smoke);
        dest.writeInt(colleagues);
        dest.writeInt(neighbors);
        dest.writeInt(music);
        dest.writeParcelable(driver, flags);
        dest.writeFloat(waitingMinutes);
        dest.writeInt(walkingDistance);

        // A null list is written as an empty array, so the reader always finds an array at this
        // position.
        if (passengers == null) {
            dest.writeParcelableArray(Passenger.CREATOR.newArray(0), flags);
        } else {
            dest.writeParcelableArray(passengers.toArray(new Passenger[passengers.size()]), flags);
        }

        dest.writeInt(this.driverSameGender ? 1 : 0);
        dest.writeInt(this.length);

        dest.writeInt(selected ? 1 : 0);
        // A null ranking is written as -1.0, so a real value of exactly -1.0 would also read back
        // as null.
        dest.writeFloat(smartRankingValue != null ? smartRankingValue : -1.0f);
        dest.writeFloat(simpleRankingValue != null ? simpleRankingValue : -1.0f);
        dest.writeInt(smartRankingPosition);
        dest.writeInt(simpleRankingPosition);

        dest.writeString(reason);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    /**
     * Searches passengers in order with User.equals, which compares emails, and returns the first
     * match or null. Each passenger's user must be non-null.
     */
    public Passenger getPassengerForUser(@NonNull User user) {
        for (Passenger p : passengers) {
            if (p.user.equals(user)) {
                return p;
            }
        }
        return null;
    }

}

/*
 * Holds a saved trip search or alert with endpoints, time, addresses, walking distance and waiting
 * time. Its type is one of the three REMINDER_TYPE constants.
 */
package it.cnr.iit.smartmobility.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Timestamp;

public class Reminder {
    public static final int REMINDER_TYPE_NEW_RESULTS = 1;
    public static final int REMINDER_TYPE_AUTOMATIC = 2;
    public static final int REMINDER_TYPE_MANUAL = 3;

    public GeoPoint startPoint, destPoint;
    public Timestamp startTime;
    public GeoPoint intersectionStartPoint, intersectionDestPoint;
    public String startAddress, destAddress;
    /**
     * Both limits start at 0, so they stay 0 when Gson finds no value for them in the JSON.
     */
    public Integer maxWalkingDistance = 0;
    public Integer waitingTime = 0;

    public Integer reminderId;
    public Integer type;
    public User user;

    /**
     * Dates are read and written as "yyyy-MM-dd'T'HH:mm:ss" text, with no zone and no fractional
     * seconds.
     */
    public static Gson getGson () {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    @Override
    public String toString() {
        try {
            return String.format("[%s] %s - %s -> %s",
                    reminderId, startTime, startAddress, destAddress);
        } catch (NullPointerException e) {
            return super.toString();
        }
    }
}

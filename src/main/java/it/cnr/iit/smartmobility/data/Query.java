package it.cnr.iit.smartmobility.data;

import com.google.gson.Gson;

import java.sql.Timestamp;

/**
 * A ride search: sent as the body of trip/search and read back from query/{id} and
 * query/fromReminder/{id}.
 */
public class Query {
    public GeoPoint startPoint, destPoint;
    public Timestamp startTime;
    public Integer maxWalkingDistance, waitingTime;

    /**
     * Same date handling as the trips the search answers with.
     */
    public static Gson getGson() {
        return Trip.getGson();
    }
}

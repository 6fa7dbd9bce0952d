/*
 * Holds a user's dashboard figures plus the next trip, parsed with Trip's Gson setup.
 */
package it.cnr.iit.smartmobility.data;

import com.google.gson.Gson;

public class Dashboard {
    public Integer freeHandicapSlots;
    public Float offeredKm, acceptedKm;
    public Integer freeSlots;
    public Float reputation;
    public Integer availableCoins, totalCoins;
    public Trip nextTrip;

    public static Gson getGson () {
        return Trip.getGson();
    }
}

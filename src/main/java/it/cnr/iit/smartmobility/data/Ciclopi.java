/*
 * Holds bike-sharing station records that Gson reads from a wrapper whose network element contains
 * the station list. Stations sort by their distance field, nearest first.
 */
package it.cnr.iit.smartmobility.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class Ciclopi implements Comparable<Ciclopi> {
    public String name;
    public Integer free_bikes;
    public Integer empty_slots;
    public Float distance;
    public String timestamp;
    public double latitude, longitude;

    public static Gson getGson () {
        return new GsonBuilder().create();
    }

    public class ResultWrapper {
        public NetworkElement network;
    }

    public class NetworkElement {
        public List<Ciclopi> stations;

        /**
         * Starting with an empty list lets isEmpty return true instead of throwing when no
         * stations were set.
         */
        public NetworkElement () {
            this.stations = new ArrayList<>();
        }

        public boolean isEmpty () {
            return stations.size() == 0;
        }
    }

    @Override
    public int compareTo(Ciclopi another) {
        // Both distances must be set before sorting, since unboxing a null Float throws
        // NullPointerException.
        return this.distance.compareTo(another.distance);
    }
}

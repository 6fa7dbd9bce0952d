/*
 * Groups trips that share a start and destination city, with bounds on their start values and
 * their ids; it prints as the city pair.
 */
package it.cnr.iit.smartmobility.data;

import java.util.List;

public class RouteCluster {
    public Long minStart;
    public Long maxStart;
    public String startCity;
    public String destCity;
    public Integer numberOfTrips;
    public List<Integer> tripsIds;

    @Override
    public String toString() {
        return String.format("<%s, %s>", startCity, destCity);
    }
}

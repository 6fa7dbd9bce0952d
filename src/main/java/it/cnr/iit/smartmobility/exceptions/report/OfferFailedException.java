package it.cnr.iit.smartmobility.exceptions.report;

import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;

import java.util.ArrayList;

/**
 * An Exception caused by an error during trip insertion
 */
public final class OfferFailedException extends Exception {
    /**
     * Trips are listed one per line, each with its trajectory cut to two points. The driver is
     * named by id, not by token: the report is no place for a live credential.
     */
    public OfferFailedException(HttpError error, Integer driverId, Trip[] tripList) {
        super("Failed to insert new trip (error " + error + ") for user " + driverId +
                ". List of trips:" + tripsDetails(tripList));
    }

    private static String tripsDetails(Trip[] tripList) {
        StringBuilder details = new StringBuilder();
        // Overwrites each trip's trajectory points in place, so afterwards the caller's Trip
        // objects keep only start and destination. A null array throws before the message is
        // built.
        for (Trip trip : tripList) {
            //deletes all geopoints except start and end ones
            ArrayList<GeoPoint> trajPoints = new ArrayList<>();
            trajPoints.add(trip.trajectory.getStartingPoint());
            trajPoints.add(trip.trajectory.getDestination());
            trip.trajectory.points = trajPoints;
            details.append("\n").append(Trip.getGson().toJson(trip));
        }
        return details.toString();
    }
}

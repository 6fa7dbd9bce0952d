package it.cnr.iit.smartmobility.exceptions.report;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;

/**
 * An Exception caused by an error while adding a passenger to a trip
 */
public final class AddPassengerFailedException extends Exception {
    /**
     * The message holds the HTTP error, passenger id, trip URL and the whole trip as JSON, so it
     * reads without the objects. The URL's token is left out: the report is no place for a live
     * credential.
     */
    public AddPassengerFailedException(HttpError error, String url, Integer passengerId, Trip trip) {
        super("Failed to add passenger (error " + error + ") with id " + passengerId +
                " to trip with URL " + url.replaceFirst("token=[^&]*", "token=hidden") +
                ". Trip details: " + Trip.getGson().toJson(trip));
    }
}

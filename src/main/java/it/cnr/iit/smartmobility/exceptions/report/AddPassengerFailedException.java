package it.cnr.iit.smartmobility.exceptions.report;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;

/**
 * An Exception caused by an error while adding a passenger to a trip
 */
public final class AddPassengerFailedException extends Exception {
    /**
     * The message holds the HTTP error, passenger token, trip URL and the whole trip as JSON, so
     * it reads without the objects.
     */
    public AddPassengerFailedException(HttpError error, String url, String passengerToken, Trip trip) {
        super("Failed to add passenger (error " + error + ") with token " + passengerToken +
                " to trip with URL " + url + ". Trip details: " + Trip.getGson().toJson(trip));
    }
}

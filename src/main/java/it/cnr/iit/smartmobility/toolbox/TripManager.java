/*
 * Static helpers that turn trip and query operations into Volley requests through CustomRequest's
 * builder and hand them to the queue of the Networking singleton. The request methods build a URL
 * from WebServiceHelper or a fixed search address, attach the caller's error and result listeners,
 * tag the request with TAG and queue it. Results arrive only through those listeners, never as
 * return values. Requests with a return type are parsed with the Gson supplied by Trip or Query.
 * Because every queued request carries TAG, cancelAll drops all of them at once.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Query;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;

import java.sql.Timestamp;
import java.util.List;

public class TripManager {
    /**
     * Tag set on every request queued here; cancelAll passes it to the queue to cancel exactly
     * this group.
     */
    public static final String TAG = "TripManager";

    /**
     * Callback for handing a retrieved Query to a caller.
     */
    public interface OnNewQueryListener {
        /**
         * Called when a query has been successfully retrieved
         *
         * @param query Query retrieved
         */
        void newQuery(Query query);
    }

    public static void deleteTrip(Context context, Integer tripId, AccessToken accessToken,
                                  CustomRequest.HttpErrorListener errorListener,
                                  CustomRequest.SuccessListener listener) {
        // No return type is set, so the caller gets a SuccessListener with no parsed body; the
        // trip id and access token are both encoded in the URL.
        CustomRequest request = CustomRequest.Builder
                .delete(WebServiceHelper.getDeleteTripUrl(tripId, accessToken.getToken()))
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        // Keeps this response out of the disk cache that Networking creates, which is limited to 2
        // MB.
        request.setShouldCache(false);
        // addToQueue replaces any retry policy with a 10000 ms timeout, 3 retries and backoff
        // multiplier 2 before queueing.
        Networking.getInstance(context).addToQueue(request);
    }

    public static void fetchQuery(Context context, AccessToken accessToken, Integer userId,
                                  CustomRequest.HttpErrorListener errorListener,
                                  CustomRequest.ResponseListener listener) {
        // GET of the last query for userId, deserialized into a Query with Query's own Gson.
        // Caching is left at Volley's default here.
        CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getLastQueryUrl(userId, accessToken.getToken()))
                .setResponseGson(Query.getGson())
                .setReturnType(Query.class)
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void fetchQueryFromReminder(Context context, AccessToken accessToken, Integer tripId,
                                              CustomRequest.HttpErrorListener errorListener,
                                              CustomRequest.ResponseListener listener) {
        // Same as fetchQuery, but the URL is keyed by a trip id instead of a user id.
        CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getQueryFromReminderUrl(tripId, accessToken.getToken()))
                .setResponseGson(Query.getGson())
                .setReturnType(Query.class)
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void fetchTripById(Context context, Integer id, AccessToken accessToken,
                                     CustomRequest.HttpErrorListener errorListener,
                                     CustomRequest.ResponseListener listener) {
        // Deserializes a single Trip; the Gson from Trip is used so its custom adapters apply.
        CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getTripById(id, accessToken.getToken()))
                .setReturnType(Trip.class)
                .setResponseGson(Trip.getGson())
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void fetchTripByMultipleId(Context context, List<Integer> tripIds, AccessToken accessToken,
                                             CustomRequest.HttpErrorListener errorListener,
                                             CustomRequest.ResponseListener listener) {
        // The anonymous TypeToken subclass keeps the element type List<Trip>; passing List.class
        // alone would lose it, and Gson would not build Trip objects.
        CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getTripsById(tripIds, accessToken.getToken()))
                .setReturnType(new TypeToken<List<Trip>>() {
                }.getType())
                .setResponseGson(Trip.getGson())
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void getOfferedTripsForUser(Context context, User user,
                                              CustomRequest.HttpErrorListener errorListener,
                                              CustomRequest.ResponseListener listener) {
        // Unlike the other calls, this URL is built from user.userId alone and carries no access
        // token.
        CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getUserOfferedTripsUrl(user.userId))
                .setErrorListener(errorListener)
                .setListener(listener)
                .setReturnType(new TypeToken<List<Trip>>() {
                }.getType())
                .setResponseGson(Trip.getGson())
                .build();
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void removePassenger(Context context, Integer tripId, AccessToken token,
                                       CustomRequest.HttpErrorListener errorListener,
                                       CustomRequest.SuccessListener listener) {
        CustomRequest request = CustomRequest.Builder
                .delete(WebServiceHelper.getRemovePassengerUrl(tripId, token.getToken()))
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        request.setShouldCache(false);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void searchTrips(Context context, AccessToken accessToken,
                                   CustomRequest.HttpErrorListener errorListener,
                                   CustomRequest.ResponseListener listener,
                                   Address startAddress,
                                   Address destAddress,
                                   Timestamp startTime,
                                   Integer maxWaitingDistance,
                                   Integer waitingTime) {
        // Builds a Query from two addresses and then reuses the Query overload, so both search
        // paths send the same request.
        Query query = new Query();
        query.startPoint = GeoPoint.fromAddress(startAddress);
        query.destPoint = GeoPoint.fromAddress(destAddress);

        // A null argument leaves the Query field at whatever the no-argument constructor set. Note
        // that maxWaitingDistance is stored in maxWalkingDistance.
        if (startTime != null)
            query.startTime = startTime;
        if (maxWaitingDistance != null)
            query.maxWalkingDistance = maxWaitingDistance;
        if (waitingTime != null)
            query.waitingTime = waitingTime;

        searchTrips(context, accessToken, errorListener, listener, query);
    }

    public static void searchTrips(Context context, AccessToken accessToken,
                                   CustomRequest.HttpErrorListener errorListener,
                                   CustomRequest.ResponseListener listener,
                                   Query query) {
        // PUT with the Query serialized as a JSON body and the token appended as a query
        // parameter. The reply is parsed as Trip.ResultWrapper, not as a plain list.
        CustomRequest request = CustomRequest.Builder
                .put("http://webservice.example:8090/service/trip/search?token=" + accessToken.getToken())
                .setBody(query)
                .setHeaderContentTypeJson()
                .setReturnType(Trip.ResultWrapper.class)
                .setGson(Trip.getGson())
                .setErrorListener(errorListener)
                .setListener(listener)
                .build();
        request.setTag(TAG);
        // Search replies depend on the body, while cache entries here would be keyed by URL, so
        // caching stays off.
        request.setShouldCache(false);
        Networking.getInstance(context).addToQueue(request);
    }

    public static void cancelAll(Context context) {
        // Cancels only requests tagged with TAG; requests from other managers on the shared queue
        // keep running.
        Networking.getInstance(context).cancelAllRequest(TAG);
    }
}

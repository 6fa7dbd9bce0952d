/*
 * Wraps the feedback web-service calls: fetching the trips the current user has not rated, and
 * posting a feedback. Each request is built with CustomRequest.Builder, tagged with this class's
 * tag, queued on the shared Networking queue and returned to the caller. Results arrive only
 * through the listeners. checkFeedbackToLeave builds on fetchUnratedTrips and reduces the returned
 * trip list to its size.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;

import java.lang.reflect.Type;
import java.util.List;

public class FeedbackManager {

    private static final String TAG = FeedbackManager.class.getSimpleName();

    public interface UnratedTripsCallback {
        void onFeedbackToLeave(int numberToFeed);
    }

    public static void checkFeedbackToLeave(Context context,
                                            final CustomRequest.HttpErrorListener errorListener,
                                            final UnratedTripsCallback callback) {

        // Both are needed by fetchUnratedTrips, which reads user.userId and
        // accessToken.getToken(), so this requires a logged-in user as LoginManager.isLoggedIn
        // checks.
        User user = User.getCurrentUser(context);
        AccessToken accessToken = AccessToken.currentToken(context);

        fetchUnratedTrips(context, user, accessToken, errorListener, new CustomRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                // Any response that is not a List is reported as HttpError.UNKNOWN; otherwise the
                // count is passed on, e.g. three unrated trips give onFeedbackToLeave(3) and an
                // empty list gives 0.
                if (response instanceof List) {
                    List<Trip> trips = (List<Trip>) response;
                    callback.onFeedbackToLeave(trips.size());

                } else errorListener.onError(HttpError.UNKNOWN);
            }
        });
    }

    public static CustomRequest fetchUnratedTrips(Context context, User user, AccessToken accessToken,
                                                  CustomRequest.HttpErrorListener errorListener,
                                                  CustomRequest.ResponseListener responseListener) {
        // The anonymous TypeToken subclass keeps the generic List<Trip> type at runtime so Gson
        // knows the element type; List.class alone would lose it.
        Type listType = new TypeToken<List<Trip>>() {}.getType();

        CustomRequest request = CustomRequest.Builder.get(WebServiceHelper.getUserUnratedTripsUrl(
                user.userId, accessToken.getToken()))
                .setHeaderContentTypeJson()
                .setReturnType(listType)
                .setResponseGson(Trip.getGson())
                .setErrorListener(errorListener)
                .setListener(responseListener).build();
        // All requests from this class share one tag, so they can be cancelled together by tag.
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);

        return request;
    }

    /**
     * The URL uses the recipient's id, feedback.to.userId, so feedback.to must be set; success is
     * signalled without a response body.
     */
    public static CustomRequest sendFeedback(Context context, Feedback feedback, AccessToken accessToken,
                                             CustomRequest.HttpErrorListener errorListener,
                                             CustomRequest.SuccessListener successListener) {

        CustomRequest request = CustomRequest.Builder.post(WebServiceHelper.getSendFeedbackUrl(
                feedback.to.userId, accessToken.getToken()))
                .setJsonContentType()
                .setBody(feedback)
                .setGson(Feedback.getGson())
                .setErrorListener(errorListener)
                .setListener(successListener).build();
        request.setTag(TAG);
        Networking.getInstance(context).addToQueue(request);

        return request;
    }
}

package it.cnr.iit.smartmobility.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Request;

import it.cnr.iit.smartmobility.data.Device;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.data.db.SmartMobilityDbHelper;
import it.cnr.iit.smartmobility.notifications.FeedbackReminder;
import it.cnr.iit.smartmobility.notifications.PushTokenManager;
import it.cnr.iit.smartmobility.notifications.TripReminder;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.toolbox.network.request.GsonRequest;
import it.cnr.iit.smartmobility.ui.activity.SocialLogin;

public class LoginManager {

    private static final String TAG = LoginManager.class.getSimpleName();

    private LoginManager() {}

    public static boolean isLoggedIn(Context context) {
        return AccessToken.currentToken(context) != null && User.getCurrentUser(context) != null;
    }

    /**
     * Performs a server login request using the current logged user data.
     *
     * @param context          application context
     * @param user             current user data
     * @param errorListener    error callback listener
     * @param responseListener callback
     */
    public static void socialLogin(Context context, final User user,
                                   final CustomRequest.HttpErrorListener errorListener,
                                   final CustomRequest.ResponseListener responseListener) {
        PushTokenManager.fetchToken(context, new Callback<String, String>() {
            @Override
            public void onSuccess(String pushToken) {
                user.setLoginDevice(Device.getCurrentDevice(user.socialToken, pushToken, null));

                CustomRequest request = CustomRequest.Builder.put("http://mobility.example:8090/smartmobilityws/user/socialLogin")
                        .setBody(user)
                        .setJsonContentType()
                        .setGson(User.getGson())
                        .setReturnType(User.class)
                        .setErrorListener(errorListener)
                        .setListener(responseListener).build();
                request.setShouldCache(false);

                Networking.getInstance(context).addToQueue(request);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to fetch push token: " + error);
                errorListener.onError(HttpError.UNKNOWN);
            }
        });
    }

    /**
     * Performs server login without using social tokens.
     *
     * @param context          application context
     * @param user             user to be logged in
     * @param errorListener    callback listener to be called in case of error
     * @param responseListener listener to handle successful responses
     */
    public static void simpleLogin(Context context, final User user,
                                   final CustomRequest.HttpErrorListener errorListener,
                                   final CustomRequest.ResponseListener responseListener) {
        PushTokenManager.fetchToken(context, new Callback<String, String>() {
            @Override
            public void onSuccess(String pushToken) {
                user.setLoginDevice(Device.getCurrentDevice(null, pushToken, null));

                CustomRequest request = CustomRequest.Builder.put("http://mobility.example:8090/smartmobilityws/user/loginNew")
                        .setBody(user)
                        .setJsonContentType()
                        .setGson(User.getGson())
                        .setReturnType(User.class)
                        .setErrorListener(errorListener)
                        .setListener(responseListener).build();
                request.setShouldCache(false);

                Networking.getInstance(context).addToQueue(request);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to fetch push token: " + error);
                errorListener.onError(HttpError.UNKNOWN);
            }
        });
    }

    /**
     * Logs the current user out and then starts the login activity
     *
     * @param activity         calling activity for cleanup purposes
     * @param errorListener    callback listener
     */
    public static void logout(final AppCompatActivity activity, final CustomRequest.HttpErrorListener errorListener) {
        // clean fb login logs
        com.facebook.login.LoginManager.getInstance().logOut();

        // logout from server database
        final Integer userId = User.getCurrentUser(activity).userId;
        String token = AccessToken.currentToken(activity).getToken();

        CustomRequest request = CustomRequest.Builder.delete(WebServiceHelper.getUserLogoutUrl(userId, token))
                .setHeaderContentTypeJson()
                .setErrorListener(errorListener)
                .setListener(new CustomRequest.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Logout successful");
                        // clean cached data from local database
                        SmartMobilityDbHelper.delete(activity);

                        // empty shared preferences
                        Tools.writePreferences(activity).clear().apply();

                        // empty user cache
                        AccessToken.invalidate();
                        User.invalidate();

                        // clear trip reminders
                        TripReminder.clear(activity);
                        FeedbackReminder.clear(activity);

                        // clear push token
                        PushTokenManager.invalidateToken(activity);

                        // start login activity
                        LoginManager.swapLoginActivity(activity);
                    }
                }).build();
        Networking.getInstance(activity).addToQueue(request);
    }

    /**
     * Closes current activity and starts the login activity
     *
     * @param activity calling activity for cleanup purposes
     */
    public static void swapLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, SocialLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Attempts to fetch details of the user with the email specified from the server
     *
     * @param context           application context
     * @param email             details of the user to be fetched
     * @param getUserCallback   callback
     */
    public static void getUserByEmail(final Context context, String email, final Callback<User, HttpError> getUserCallback) {

        Networking.getInstance(context).addToQueue(new GsonRequest<>(Request.Method.GET,
                "http://mobility.example:8090/smartmobilityws/user/email/" + email,
                User.class, new Callback<User, HttpError>() {
            @Override
            public void onSuccess(User user) {
                if (user != null) {
                    // found a user for that email address, proceed as usual
                    getUserCallback.onSuccess(user);

                } else {
                    // unhandled error
                    getUserCallback.onError(HttpError.UNKNOWN);
                }
            }

            @Override
            public void onError(HttpError error) {
                // unhandled error
                getUserCallback.onError(error);
            }
        }));
    }
}

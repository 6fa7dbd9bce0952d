package it.cnr.iit.smartmobility.notifications;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.toolbox.Callback;
import it.cnr.iit.smartmobility.toolbox.Tools;

import java.io.IOException;

/**
 * Wraps the token management commands
 */
public class PushTokenManager {

    private static final String TAG = "RegIntentService";

    private static final String FAILED_TO_FETCH_TOKEN = "Failed to fetch token";

    private PushTokenManager() {
    }

    /**
     * Overload for simpler situations
     *
     * @see PushTokenManager#fetchToken(android.content.Context, it.cnr.iit.smartmobility.toolbox.Callback)
     */
    @SuppressWarnings("unused")
    public static void fetchToken(Context context) {
        // Both callbacks do nothing; the token is kept only in shared preferences.
        fetchToken(context, new Callback<String, String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Retrieves a PUSH token for this app/user from Google Cloud Messenging service.
     * The token is saved into a shared preferences file, and returned to the calling method.
     * This operation can take some time.
     */
    public static void fetchToken(final Context context, @NonNull final Callback<String, String> callback) {

        // getToken blocks on network I/O, so each call starts its own thread; concurrent calls
        // each write the preference, and the last write wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only IOException is caught. A null token and an I/O failure both reach onError
                // with the same message, so callers cannot tell them apart.
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    // Uses the same sender id and scope as invalidateToken, so deleteToken there
                    // removes the token fetched here.
                    final String token = instanceID.getToken(context.getString(R.string.gcm_sender_id),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    //network call is successful
                    if (token != null) {
                        //write the token to shared preferences
                        Tools.writePreferences(context).putString(Tools.PREF_PUSH_TOKEN, token).apply();
                        //call the callback on the UI thread if possible
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(token);
                                }
                            });
                        } else {
                            // For any other Context the callback runs on this worker thread, so it
                            // must not touch views.
                            callback.onSuccess(token);
                        }
                    } else {
                        //null token: call the onError method on the UI thread if possible
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(FAILED_TO_FETCH_TOKEN);
                                }
                            });
                        } else {
                            callback.onError(FAILED_TO_FETCH_TOKEN);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to fetch token: " + e.getLocalizedMessage());
                    //exception: call the onError method on the UI thread if possible
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(FAILED_TO_FETCH_TOKEN);
                            }
                        });
                    } else {
                        callback.onError(FAILED_TO_FETCH_TOKEN);
                    }
                }
            }
        }).start();
    }

    /**
     * Invalidates the PUSH token associated with this app/user when e.g. they logout.
     */
    public static void invalidateToken(final Context context) {
        // Fire-and-forget: failures are only logged and no callback reports the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InstanceID.getInstance(context).deleteToken(
                            context.getString(R.string.gcm_sender_id),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to delete token: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Launches the token update asynchronously.
     *
     * @param context Context to be passed to /fetchToken/
     */
    public static void updateToken(Context context) {
        // fetchToken stores the new token; this callback only logs the outcome.
        PushTokenManager.fetchToken(context, new Callback<String, String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "New PUSH token: " + result);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to update token");
            }
        });
    }
}

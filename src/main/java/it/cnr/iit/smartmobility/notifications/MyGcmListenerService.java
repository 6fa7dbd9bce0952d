/*
 * Receives each GCM push and hands its bundle to Notification.fromBundle. A non-null result is
 * sent, and a null one is logged as a parse failure.
 */
package it.cnr.iit.smartmobility.notifications;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import it.cnr.iit.smartmobility.notifications.notification.Notification;

import java.util.Arrays;

/**
 * Handles PUSH messages coming through Google Cloud Messenging.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";


    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Logs only key names, not their values.
        Log.d(TAG, "Got PUSH from " + from + " Keys: " + Arrays.toString(data.keySet().toArray()));
        Notification notification = Notification.fromBundle(this, data);
        if (notification != null) {
            notification.send();
        } else {
            Log.e(TAG, "Failed to parse PUSH notification!");
        }
    }
}

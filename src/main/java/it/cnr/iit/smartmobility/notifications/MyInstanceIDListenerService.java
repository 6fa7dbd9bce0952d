package it.cnr.iit.smartmobility.notifications;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Fetches a new PUSH token whenever the current one is refreshed.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // fetchToken runs on a worker thread; a Service is not an Activity, so the callbacks run
        // on that thread.
        PushTokenManager.updateToken(this);
    }
}

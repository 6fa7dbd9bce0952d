/*
 * Background service that turns fused location updates into proactive checks. onCreate builds a
 * GoogleApiClient with the location API and starts an asynchronous connection. When onConnected
 * fires, it creates a LocationRequest and registers this service as listener. Each new location
 * then goes to ProactiveManager.checkNewPosition. The client field is shared by every callback,
 * and onDestroy removes the updates and disconnects it.
 */
package it.cnr.iit.smartmobility.notifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import it.cnr.iit.smartmobility.proactive.ProactiveManager;

/**
 * Background service checking for upcoming advices.
 */
public class AutomaticReminder extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "AutomaticReminder";

    /**
     * Set in onCreate and never cleared, so every later callback and onDestroy rely on it being
     * non-null.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");

        // Builds the client only when none exists.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient(getApplicationContext());
        }
        Log.d(TAG, "Connecting google api client");
        // Returns at once; onConnected or onConnectionFailed reports the result later.
        mGoogleApiClient.connect();
    }


    @Override
    public void onDestroy() {
        // Stops the updates requested in onConnected and releases the client.
        if (mGoogleApiClient.isConnected()) {
            // Removing updates needs a connected client, hence the isConnected check.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started, e.g. by
        // BootBroadcastReceiver.
        return null;
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates are delivered only after the device has moved at least 400 metres since the last
        // one.
        mLocationRequest.setSmallestDisplacement(400);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // Must run before the request below, so that mLocationRequest is non-null.
        createLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    protected synchronized void buildGoogleApiClient(Context context) {
        Log.d(TAG, "Building google client");
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location Manager: location changed");
        ProactiveManager.checkNewPosition(location, getApplicationContext());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "GoogleApiClient connected.");
        // Updates are requested only once the connection is up.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "GoogleApiClient Connection suspended.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged, with no retry; this service instance then gets no location updates.
        Log.d(TAG, "GoogleApiClient connection failed!");
    }
}

// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging of Google Play services).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}

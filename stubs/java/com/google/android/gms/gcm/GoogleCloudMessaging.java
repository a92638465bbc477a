/* Stand-in for play-services-gcm's GoogleCloudMessaging (the library is not served here). */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** The scope for InstanceID.getToken that asks for a push registration token. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}

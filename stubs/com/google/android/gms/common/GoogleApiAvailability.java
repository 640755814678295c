// Stand-in for Google Play services' GoogleApiAvailability (a device service, not rebuilt here).
// This is a device without Play services: isGooglePlayServicesAvailable always answers
// SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Whether Play services are available on this device. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}

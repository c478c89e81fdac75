// Stand-in for Google Play services' GoogleApiAvailability (Play services is a host program on
// the device, not available here). It reports Play services as available, so push registration
// goes on with the stand-in Firebase classes.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

// Stand-in for Google Play services' ConnectionResult (Play services is a host program on the
// device, not available here). Only the success code is used.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}

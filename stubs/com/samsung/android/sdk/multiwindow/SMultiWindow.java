// Stand-in for the Samsung Mobile SDK's multi-window class (a vendor SDK for Samsung devices, not
// available here). Initialising it does nothing; the platform's own multi-window support applies.
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

public class SMultiWindow {

    public void initialize(Context context) {
    }
}

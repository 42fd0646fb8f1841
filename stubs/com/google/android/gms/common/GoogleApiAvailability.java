// Stand-in for Google Play services' GoogleApiAvailability (a device service): answers that Play
// services are available, unless a test switches it to a user-resolvable error with setAvailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /**
     * The error answered while switched off: Play services missing, which the user can resolve by
     * installing them.
     */
    private static final int SERVICE_MISSING = 1;

    private static boolean available = true;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Test-facing switch: false makes isGooglePlayServicesAvailable answer a user-resolvable error,
     * true (the start value) answers ConnectionResult.SUCCESS. The value is static, so a test that
     * sets false sets true again afterwards.
     */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Only SERVICE_MISSING counts here; the real class also treats codes such as a required
        // update as resolvable.
        return errorCode == SERVICE_MISSING;
    }

    /**
     * A plain dialog that tells the user Play services are missing; it starts no install, so the
     * request code is not used.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are missing on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

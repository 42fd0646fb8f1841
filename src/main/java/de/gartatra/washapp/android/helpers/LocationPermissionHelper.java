package de.gartatra.washapp.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import de.gartatra.washapp.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks, requests and evaluates location permissions for activities and fragments.
 */
public class LocationPermissionHelper {

    /**
     * Request code also used to recognise the answer in onRequestPermissionsResult.
     */
    public static int REQUEST_CODE_LOCATION = 1;

    public static int RESULT_GRANTED = 1;
    public static int RESULT_UNHANDLED = -1;
    public static int RESULT_DENIED = 0;

    public static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private Activity activity;

    /**
     * Check and request location permission
     *
     * @param activity activity, which called this method
     * @param context  context instnce (can be AppCompatActivity or Fragment)
     * @param permissionsToRequest permissions to request
     * @param requestId id of request
     * @param doRequest true to do request
     * @return true if permission granted, false otherwise
     */
    public Boolean checkAndRequestPermission(Activity activity, Object context, String[] permissionsToRequest, int requestId, boolean doRequest) {

        this.activity = activity;

        boolean permissionGranted = true;

        // Only REQUEST_CODE_LOCATION is checked; any other request id counts as already granted.
        if (requestId == REQUEST_CODE_LOCATION) {
            // Either fine or coarse location is enough; permission is missing only when both are
            // denied.
            if (ActivityCompat.checkSelfPermission(
                    this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                            this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }

        if (!permissionGranted) {

            // With doRequest false this only reports; the request result arrives later through
            // onRequestPermissionsResult.
            if (doRequest) {
                // A Fragment must request itself so the result comes back to that fragment's
                // callback.
                if (context instanceof AppCompatActivity) {
                    ActivityCompat.requestPermissions(this.activity, permissionsToRequest, requestId);
                } else if (context instanceof Fragment) {
                    ((Fragment)context).requestPermissions(permissionsToRequest, requestId);
                }
            }

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Check callback to onRequestPermissionsResult() and handle permission result
     * @param activity the calling activity
     * @param requestCode the request code
     * @param permissions the requested permissions
     * @param grantResults the grant results of the requested permissions
     * @return one of the RESULT_* constants
     */
    public int onRequestPermissionsResult(Activity activity, int requestCode,
                                          @NonNull String permissions[], @NonNull int[] grantResults) {

        // An empty result array means the user cancelled the request dialog.
        if (grantResults.length == 0) {
            // Request was cancelled, so return denied
            return RESULT_DENIED;
        }

        this.activity = activity;

        Map<String, Integer> perms = new HashMap<String, Integer>();

        if (requestCode == REQUEST_CODE_LOCATION) {

            // Initial
            for (int i = 0; i < LOCATION_PERMISSIONS.length; i++) {
                perms.put(LOCATION_PERMISSIONS[i], grantResults[i]);
            }

            // Check for any granted permission
            boolean any = false;
            // Either fine or coarse location is enough, as in checkAndRequestPermission.
            for (Integer nextResult : perms.values()) {
                if (nextResult == PackageManager.PERMISSION_GRANTED) {
                    any = true;
                    break;
                }
            }

            // A permission is granted
            if (any) {
                return RESULT_GRANTED;
            }

            // Permission not granted yet
            if (LOCATION_PERMISSIONS.length > 0) {
                // Check the first permission

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, LOCATION_PERMISSIONS[0])) {
                    // Permission is permanently denied; show a hint toast
                    Toast.makeText(this.activity, R.string.permission_hint_toast_location, Toast.LENGTH_LONG).show();

                    return RESULT_DENIED;
                } else {
                    // Permission denied, display a hint
                    String message = activity.getString(R.string.permission_hint_location);
                    showRationaleDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                }
            }
        }

        // After showing the rationale dialog, or for an unknown request code, the result stays
        // unhandled.
        return RESULT_UNHANDLED;
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), listener)
                .create()
                .show();
    }
}

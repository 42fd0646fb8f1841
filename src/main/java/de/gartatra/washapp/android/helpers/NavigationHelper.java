package de.gartatra.washapp.android.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;

/**
 *
 * Utility to give help with navigation
 *
 */
public class NavigationHelper {

    private Context context;

    /**
     * Constructor
     * @param context Context where to do navigation
     */
    public NavigationHelper(Context context) {
        this.context = context;
    }

    /**
     * Show dialog to user asking if to switch on location settings
     */
    public void showLocationSettingsDialog() {

        // Both provider checks are wrapped so a failing lookup counts as disabled rather than
        // crashing.
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps = false;
        boolean network = false;

        try {
            gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // do nothing;
        }

        try {
            network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            // do nothing;
        }

        // One enabled provider is enough; the dialog appears only when GPS and network are both
        // off.
        if (gps || network) {
            return;     // location provider switched on, nothing to do here
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.gps_or_network_not_enabled));
        builder.setPositiveButton(context.getResources().getString(R.string.goto_location_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings so the user can switch a provider on.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * Open Google maps activity with navigation to given location
     * @param cwdvm CarWashDetailViewModel instance containing location
     */
    public void navigateTo(CarWashDetailViewModel cwdvm) {

        try {
            // Create a Uri from an intent string. Use the result to create an Intent.
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + cwdvm.getLatitude() + "," + cwdvm.getLongitude());

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            // Attempt to start an activity that can handle the Intent
            if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(mapIntent);
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(context, R.string.error_cannot_navigate, Toast.LENGTH_LONG).show();
        }
    }
}

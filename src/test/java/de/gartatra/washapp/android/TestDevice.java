package de.gartatra.washapp.android;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import de.gartatra.washapp.backend.WashBackend;

/**
 * What every device has and Robolectric leaves unset (ANDROID_ID), and the app's API address
 * pointed at the backend replacement in stubs/.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static void prepare() {
        System.setProperty("washapp.api.url", WashBackend.start());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }
}

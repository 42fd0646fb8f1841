package de.gartatra.washapp.android;

import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.Provider;
import java.security.Security;
import java.util.function.BooleanSupplier;

import de.gartatra.washapp.backend.WashBackend;

/**
 * What every device has and Robolectric leaves unset (ANDROID_ID), and the app's API address
 * pointed at the backend replacement in stubs/.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static void prepare() {
        // The API address is taken from a system property, so it is set before the app builds
        // anything that makes requests.
        System.setProperty("washapp.api.url", WashBackend.start());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A device's PBEWithMD5AndDES (UserSettings) is BouncyCastle's; the JDK's (SunJCE, listed before
        // BC on the host) wants an 8-byte salt. BC goes right after Conscrypt, as on a device.
        Provider bc = Security.getProvider("BC");
        // Removing BC first matters. insertProviderAt does nothing for a provider already
        // installed, so without it BC would keep its old place. The existing instance is reused if
        // there is one.
        Security.removeProvider("BC");
        // Positions are 1-based, so 2 puts BC second, directly after the first provider.
        Security.insertProviderAt(bc != null ? bc : new BouncyCastleProvider(), 2);
    }

    /**
     * Runs the main looper until the condition holds (background requests post their results to
     * it); fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before the condition is checked, so a result posted just before
            // the deadline still counts.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                // The short pause lets background threads progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}

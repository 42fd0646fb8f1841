/*
 * Covers login and the forgotten-password request, the account screen with its QR code, the PIN
 * request and logout, and the QR code screen's cache and brightness. It also covers what a start
 * does with stored credentials the backend refuses, or with terms accepted in an older version.
 * Each test drives the UI through Screens against the backend set up in setUp. Calling signIn
 * before start stands for an earlier login.
 */
package de.gartatra.washapp.android.account;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.ImageView;
import de.gartatra.washapp.android.*;
import de.gartatra.washapp.android.fragments.*;
import de.gartatra.washapp.android.models.*;
import java.io.FileOutputStream;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static de.gartatra.washapp.android.account.Screens.*;
import static de.gartatra.washapp.backend.WashBackend.SEEDED_EMAIL;
import static de.gartatra.washapp.backend.WashBackend.SEEDED_PASSWORD;
import static org.junit.Assert.*;

/**
 * Login and forgotten password, the account screen, the QR code screen, and
 * the account checks at start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndAccountTest {

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    private static Fragment loginTab(MainActivity activity) {
        Fragment signUp = open(activity, R.id.nav_account);
        ((TabLayout) view(signUp, R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return child(signUp, LoginFragment.class);
    }

    private static Toolbar toolbar(MainActivity activity) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the menu is built on the next frame
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static int bitmapWidth(ImageView view) {
        // Expects a BitmapDrawable and gives the decoded bitmap's width, the QR code's size in
        // pixels.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void loginOpensAccountAndLoadsUsages() {
        MainActivity activity = start();
        Fragment login = loginTab(activity);
        // The password field is disabled until an email address is typed.
        assertFalse(view(login, R.id.input_password).isEnabled());
        fill(login, R.id.input_email, SEEDED_EMAIL);
        assertTrue(view(login, R.id.input_password).isEnabled());
        // "Waschtag25" is a wrong password, so login ends in login_send_error and the app stays
        // signed out.
        fill(login, R.id.input_password, "Waschtag25");
        tap(login, R.id.btn_signup);
        waitForToast(R.string.login_send_error);
        assertFalse(settings().isLoggedIn());

        fill(login, R.id.input_password, SEEDED_PASSWORD);
        tap(login, R.id.btn_signup);
        assertEquals(SEEDED_EMAIL, text(waitForScreen(activity, AccountFragment.class), R.id.tv_email_value));
        assertEquals(SEEDED_PASSWORD, settings().getUserPassword());
        // After login the usages load in the background, and the wait lasts until nine are stored
        // in the database.
        TestDevice.waitFor(() -> app().getDaoSession().getUsageDao().count() == 9);
    }

    @Test
    public void forgotPasswordSendsTheRequestForAnAddress() {
        MainActivity activity = start();
        tap(loginTab(activity), R.id.tv_forgot_password);
        Fragment forgot = waitForScreen(activity, PasswordForgotFragment.class);
        // Going to the FAQ and back rebuilds the screen's view before anything is typed.
        leaveAndComeBack(activity);
        fill(forgot, R.id.et_email, "niemand@example.com");
        tap(forgot, R.id.bt_requestPassword);
        waitForToast(R.string.new_password_send_error);
        // The seeded address in upper case is accepted and gets new_password_send_ok.
        fill(forgot, R.id.et_email, SEEDED_EMAIL.toUpperCase());
        tap(forgot, R.id.bt_requestPassword);
        waitForToast(R.string.new_password_send_ok);
        // On success the app goes back to the sign-up screen.
        waitForScreen(activity, SignUpFragment.class);
    }

    @Test
    public void accountScreenShowsAccountAndQrCodeSendsPinAndLogsOut() {
        signIn(SEEDED_EMAIL, SEEDED_PASSWORD);
        MainActivity activity = start();
        // Even when signed in, the logout item is hidden on the start screen; it shows once the
        // account screen is open.
        assertFalse(toolbar(activity).getMenu().findItem(R.id.logout).isVisible());
        Fragment account = open(activity, R.id.nav_account);
        assertEquals(Arrays.asList("Max Mustermann", "Hannover", SEEDED_EMAIL, "************4242"), texts(account,
                R.id.tv_name_value, R.id.tv_city_value, R.id.tv_email_value, R.id.tv_creditcard_value));
        ImageView qr = (ImageView) view(account, R.id.iv_qrcode);
        TestDevice.waitFor(() -> qr.getDrawable() != null);
        // The code downloaded for the account screen is 600 px wide and is written to the cache
        // file.
        assertEquals(600, bitmapWidth(qr));
        assertTrue(settings().getQrCacheFile().length() > 0);

        tap(account, R.id.ll_forgot_pin);
        waitForToast(R.string.new_pin_send_ok);

        assertTrue(toolbar(activity).getMenu().findItem(R.id.logout).isVisible());
        // Runs the logout item as a tap on the menu would.
        toolbar(activity).getMenu().performIdentifierAction(R.id.logout, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(settings().isLoggedIn());
        // Logout clears the username, deletes the cached QR code and returns to the map screen.
        assertEquals("", settings().getUsername());
        assertFalse(settings().getQrCacheFile().exists());
        assertTrue(shown(activity) instanceof CarWashMapFragment);
        assertFalse(toolbar(activity).getMenu().findItem(R.id.logout).isVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeScreenAtFullBrightnessOrAsksToLogIn() throws Exception {
        MainActivity activity = start();
        // Signed out, the QR code screen shows the log-in prompt in its header.
        assertEquals(string(R.string.log_in_first), text(open(activity, R.id.nav_qrcode), R.id.tv_header));
        // Leaves the QR screen, so the next open builds it anew.
        open(activity, R.id.nav_carwashes);

        // signed in, with a QR code of 7 px in the cache: the cached one shows
        signIn(SEEDED_EMAIL, SEEDED_PASSWORD);
        // A 7×7 code has a width that cannot be mistaken for the 600 px download, so the width
        // shows whether the cache was used.
        byte[] png = api(SEEDED_EMAIL + ":" + SEEDED_PASSWORD).getQrCode(7, 7).blockingFirst().bytes();
        try (FileOutputStream out = new FileOutputStream(settings().getQrCacheFile())) {
            out.write(png);
        }
        assertEquals(7, bitmapWidth((ImageView) view(open(activity, R.id.nav_qrcode), R.id.iv_qrcode)));
        // The QR screen sets the window to full brightness, and leaving it sets
        // BRIGHTNESS_OVERRIDE_NONE again.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0f);
        open(activity, R.id.nav_carwashes);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);

        // a partly written cache file: the QR code is loaded anew
        try (FileOutputStream out = new FileOutputStream(settings().getQrCacheFile())) {
            // Half the PNG's bytes, so the cached file is incomplete.
            out.write(png, 0, png.length / 2);
        }
        ImageView qr = (ImageView) view(open(activity, R.id.nav_qrcode), R.id.iv_qrcode);
        // Checks the bitmap as well as the drawable, since the width is read from the bitmap.
        TestDevice.waitFor(() -> qr.getDrawable() != null && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);
        assertEquals(600, bitmapWidth(qr));
    }

    @Test
    public void storedCredentialsTheBackendRefusesResetTheAppData() {
        // The stored password differs from the backend's, so the account check at start is
        // refused.
        signIn(SEEDED_EMAIL, SEEDED_PASSWORD, "Waschtag23");
        Usage usage = new Usage();
        // A local usage row, so the reset shows in the usage count.
        usage.setIdServer(5001);
        app().getDaoSession().getUsageDao().insert(usage);

        start();
        // The check at start finishes in the background, so the test waits for the sign-out.
        TestDevice.waitFor(() -> !settings().isLoggedIn());
        assertEquals("", settings().getUsername());
        assertEquals(0, app().getDaoSession().getUsageDao().count());
    }

    @Test
    public void termsAtStartForSignedInUserWithOlderAcceptedVersion() {
        signIn(SEEDED_EMAIL, SEEDED_PASSWORD);
        // One version below the current one makes the terms screen open at start.
        settings().saveAgbVersion(Constants.AGB_VERSION - 1);
        MainActivity activity = start();
        tap(waitForScreen(activity, PrivacyAndAgbFragment.class), R.id.btn_agree);
        waitForScreen(activity, CarWashMapFragment.class);
        assertEquals(Constants.AGB_VERSION, settings().getAgbVersion());
        assertTrue(settings().isLoggedIn());

        // A second start after agreeing goes straight to the map.
        assertTrue(shown(start()) instanceof CarWashMapFragment);
    }
}

/*
 * Robolectric tests that drive MainActivity and IntroActivity through ActivityControllers and
 * check the screen each user step leads to. A test starts the app with start or startWithoutIntro,
 * then acts through select, swipe or performClick, and idles the main looper so that posted work
 * and fragment transactions run. After that it asserts on the container fragment, the toolbar
 * texts, the started intents, the dialogs and the toasts. All tests share the controllers list,
 * which tearDown uses to destroy every tracked activity, and two static switches, Play services
 * availability and the served remote config values, which tearDown resets to available and empty.
 * UserSettings are reached through the application, so values a test saves there apply to every
 * activity it then starts.
 */
package de.gartatra.washapp.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.trello.rxlifecycle2.android.ActivityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.gartatra.washapp.android.fragments.AccountFragment;
import de.gartatra.washapp.android.fragments.CarWashMapFragment;
import de.gartatra.washapp.android.fragments.FaqFragment;
import de.gartatra.washapp.android.fragments.ImprintFragment;
import de.gartatra.washapp.android.fragments.LicensesFragment;
import de.gartatra.washapp.android.fragments.PrivacyAndAgbFragment;
import de.gartatra.washapp.android.fragments.QrCodeFragment;
import de.gartatra.washapp.android.fragments.RatingFragment;
import de.gartatra.washapp.android.fragments.SignUpFragment;
import de.gartatra.washapp.android.fragments.TutorialFragment;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app frame and the start: MainActivity with its drawer, the intro, the
 * info screens, the Play services panel, the update dialog and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    /**
     * Filled only by track; an activity built without track would not be destroyed in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before each test, before any activity is built.
        TestDevice.prepare();
    }

    @After
    public void tearDown() {
        // Activities left resumed would stay registered on the (static) EventBus.
        for (ActivityController<?> controller : controllers) {
            // Skips controllers that a test has already destroyed itself, such as the intro in
            // introAndTutorialKeepTheirPageOnRotation.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Resets the static switches, so a test that turns off Play services or serves disable_app
        // does not affect the tests after it.
        GoogleApiAvailability.setAvailable(true);
        FirebaseRemoteConfig.setServedValues(Collections.<String, String>emptyMap());
    }

    // ---- the start ----

    @Test
    public void appStartsOnCarWashMap() {
        MainActivity activity = startWithoutIntro();

        // The first item of lifecycle() is the latest lifecycle event, so RESUME shows that setup
        // took the activity all the way to resumed.
        assertEquals(ActivityEvent.RESUME, activity.lifecycle().blockingFirst());
        assertTrue(container(activity) instanceof CarWashMapFragment);
        assertTitle(activity, R.string.menu_carwashes);
        assertEquals(View.GONE, activity.findViewById(R.id.updatePlayServices).getVisibility());
    }

    // ---- the intro ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void introShowsPagesWithDotsReadyAndSkipOnce() {
        // Uses start rather than startWithoutIntro, so no intro version is saved and MainActivity
        // launches the intro.
        MainActivity main = start();
        Intent intent = started(main, IntroActivity.class.getName());
        assertNotNull(intent);

        // Built from the captured intent, so the intro starts with the same extras MainActivity
        // gave it.
        IntroActivity intro = track(Robolectric.buildActivity(IntroActivity.class, intent)).setup().get();
        ViewFlipper flipper = (ViewFlipper) intro.findViewById(R.id.viewFlipper);
        TextView skip = (TextView) intro.findViewById(R.id.tv_skip);
        assertEquals(5, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        assertDots(flipper, 0);

        // Direction -1 moves the finger to the left and shows the next page; +1 goes back one
        // page.
        swipe(flipper, -1);
        assertEquals(1, flipper.getDisplayedChild());
        assertDots(flipper, 1);
        assertEquals(intro.getString(R.string.skip), skip.getText().toString());
        swipe(flipper, +1);
        assertEquals(0, flipper.getDisplayedChild());

        // Four swipes from page 0 reach page 4, the last of the five, where the skip label becomes
        // the ready label.
        for (int i = 0; i < 4; i++) {
            swipe(flipper, -1);
        }
        assertEquals(4, flipper.getDisplayedChild());
        assertEquals(intro.getString(R.string.ready), skip.getText().toString());

        skip.performClick();
        assertTrue(intro.isFinishing());

        // A second MainActivity that starts no intro shows that skipping the intro recorded it as
        // seen.
        assertNull(started(start(), IntroActivity.class.getName()));
    }

    // ---- the drawer items ----

    @Test
    public void drawerItemsOpenTheirScreensWithTitles() {
        MainActivity activity = startWithoutIntro();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // When no account is saved, the account item opens sign-up and the toolbar subtitle shows
        // the sign-up title.
        select(activity, R.id.nav_account);
        assertTrue(container(activity) instanceof SignUpFragment);
        assertTitle(activity, R.string.menu_account);
        assertEquals(activity.getString(R.string.sign_up_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());

        // Each row holds a menu item id, the fragment class it must show and the title string it
        // must set.
        Object[][] items = {
                {R.id.nav_faq, FaqFragment.class, R.string.menu_faq},
                {R.id.nav_tutorial, TutorialFragment.class, R.string.menu_tutorial},
                {R.id.nav_imprint, ImprintFragment.class, R.string.menu_imprint},
                {R.id.nav_rating, RatingFragment.class, R.string.menu_rating},
                {R.id.nav_qrcode, QrCodeFragment.class, R.string.menu_myqrcode},
                {R.id.nav_carwashes, CarWashMapFragment.class, R.string.menu_carwashes},
        };
        for (Object[] item : items) {
            // The drawer is opened without animation before each pick, so the later check that it
            // is closed is meaningful.
            drawer.openDrawer(GravityCompat.START, false);
            select(activity, (Integer) item[0]);
            // Closing the drawer is animated, so frames must be drawn before its state is final.
            settle(activity);
            assertEquals(item[1], container(activity).getClass());
            assertTitle(activity, (Integer) item[2]);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // The car washes item goes back to the root map, not onto the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void accountItemSignedInOpensAccountScreen() {
        MainActivity activity = startWithoutIntro();
        // The account is saved after startup, so the account item must check sign-in when it is
        // selected, not when the activity is created.
        signIn();

        select(activity, R.id.nav_account);
        assertTrue(container(activity) instanceof AccountFragment);
        assertTitle(activity, R.string.menu_account);
    }

    // ---- tutorial, FAQ, imprint, rating ----

    @Test
    public void tutorialTurnsPagesBySwipe() {
        MainActivity activity = startWithoutIntro();
        select(activity, R.id.nav_tutorial);
        ViewFlipper flipper = (ViewFlipper) container(activity).getView().findViewById(R.id.viewFlipper);
        assertEquals(5, flipper.getChildCount());

        swipe(flipper, -1);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(flipper, +1);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void faqQuestionOpensToItsAnswer() {
        MainActivity activity = startWithoutIntro();
        select(activity, R.id.nav_faq);
        ExpandableListView list = (ExpandableListView) container(activity).getView().findViewById(R.id.lv_faq);
        String[] questions = activity.getResources().getStringArray(R.array.faq_questions);
        String[] answers = activity.getResources().getStringArray(R.array.faq_answers);
        // The list must be measured and laid out before getChildAt returns the first group's
        // header row.
        layout(list);

        View first = list.getChildAt(0);
        assertEquals(questions[0], ((TextView) first.findViewById(R.id.lblListHeader)).getText().toString());
        // While group 0 is collapsed, no answer row exists anywhere in the list.
        assertNull(list.findViewById(R.id.lblListItem));

        // Clicking flat position 0 expands group 0; a second layout then creates its answer row.
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        layout(list);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(answers[0], ((TextView) list.findViewById(R.id.lblListItem)).getText().toString());
    }

    @Test
    public void imprintOpensLicencesAndReadOnlyTerms() {
        MainActivity activity = startWithoutIntro();
        select(activity, R.id.nav_imprint);

        // Each click runs its fragment transaction only once the main looper is idled.
        container(activity).getView().findViewById(R.id.btn_licenses).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof LicensesFragment);
        assertEquals(activity.getString(R.string.licences), ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof ImprintFragment);

        container(activity).getView().findViewById(R.id.btn_terms).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof PrivacyAndAgbFragment);
        TextView agree = (TextView) container(activity).getView().findViewById(R.id.btn_agree);
        // Opened from the imprint, the terms screen shows OK on its agree button.
        assertEquals(activity.getString(android.R.string.ok), agree.getText().toString());
        agree.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof ImprintFragment);
        // Zero means agreeing here stored no terms version, which matches PrivacyAndAgbViewModel
        // skipping saveAgbVersion when onlyDisplay is set.
        assertEquals(0, (int) settings().getAgbVersion());
    }

    @Test
    public void ratingButtonOpensStorePage() {
        MainActivity activity = startWithoutIntro();
        select(activity, R.id.nav_rating);
        container(activity).getView().findViewById(R.id.btn_rate).performClick();

        // The store page is looked up by the intent action ACTION_VIEW; assertStorePage then
        // compares its data with MainActivity.STORE_URL.
        assertStorePage(started(activity, Intent.ACTION_VIEW));
    }

    // ---- Play services ----

    @Test
    public void withoutPlayServicesInstallPanelAndLockedDrawer() {
        // Set before the activity is built, so the first availability check already fails; the
        // intro version is saved so that the intro does not interfere.
        GoogleApiAvailability.setAvailable(false);
        settings().save(UserSettings.KEY_LAST_INTRO_VERSION, IntroActivity.CURRENT_VERSION);
        ActivityController<MainActivity> controller = track(Robolectric.buildActivity(MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.updatePlayServices).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // No fragment is added while Play services are missing.
        assertNull(container(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        GoogleApiAvailability.setAvailable(true);
        // Pausing and resuming makes the activity check availability again, after which the panel
        // hides, the drawer unlocks and the map is added.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.updatePlayServices).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(container(activity) instanceof CarWashMapFragment);
    }

    // ---- the remote flag disable_app ----

    @Test
    public void disableAppFlagShowsBlockingUpdateDialog() {
        // Served before the build, so the very first start sees the flag.
        FirebaseRemoteConfig.setServedValues(Collections.singletonMap("disable_app", "true"));
        settings().save(UserSettings.KEY_LAST_INTRO_VERSION, IntroActivity.CURRENT_VERSION);
        ActivityController<MainActivity> controller = track(Robolectric.buildActivity(MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();

        AlertDialog dialog = showingUpdateDialog();
        assertNotNull(dialog);
        // Back leaves the dialog showing, so it cannot be cancelled that way.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // The neutral button opens the store page.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertStorePage(started(activity, Intent.ACTION_VIEW));

        FirebaseRemoteConfig.setServedValues(Collections.singletonMap("disable_app", "false"));
        // Resuming after the flag is cleared leaves no AlertDialog showing.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(showingUpdateDialog());
    }

    // ---- back ----

    @Test
    public void backClosesDrawerThenPopsThenShowsExitHint() {
        MainActivity activity = startWithoutIntro();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        select(activity, R.id.nav_faq);

        // With the drawer open, the first back only closes the drawer and the FAQ stays.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(container(activity) instanceof FaqFragment);

        // The second back pops the FAQ and returns to the map without a toast.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof CarWashMapFragment);
        assertNull(ShadowToast.getLatestToast());

        // One press only: a second one within 2 s calls System.exit.
        activity.onBackPressed();
        // The third back, at the root, only shows the exit hint and keeps the activity running.
        assertEquals(activity.getString(R.string.toast_press_back_again_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    // ---- rules the screens rest on ----

    @Test
    public void introAndTutorialKeepTheirPageOnRotation() {
        // No intro version is saved, so MainActivity launches the intro, and the test takes its
        // intent.
        ActivityController<MainActivity> main = track(Robolectric.buildActivity(MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        Intent intent = started(main.get(), IntroActivity.class.getName());
        ActivityController<IntroActivity> intro = track(Robolectric.buildActivity(IntroActivity.class, intent)).setup();
        // Four swipes show the last page before the rotation.
        for (int i = 0; i < 4; i++) {
            swipe(intro.get().findViewById(R.id.viewFlipper), -1);
        }
        // The views are looked up again after the change, and the page shown and the ready label
        // must survive it.
        intro.configurationChange(landscape(intro.get()));
        ViewFlipper pages = (ViewFlipper) intro.get().findViewById(R.id.viewFlipper);
        assertEquals(5, pages.getChildCount());
        assertEquals(4, pages.getDisplayedChild());
        assertEquals(intro.get().getString(R.string.ready), ((TextView) intro.get().findViewById(R.id.tv_skip)).getText().toString());
        // Destroyed here so that the main activity can go on; tearDown skips it because it is
        // already destroyed.
        intro.pause().stop().destroy();

        select(main.get(), R.id.nav_tutorial);
        // Two swipes show page 2, which must still be shown after the rotation.
        swipe(container(main.get()).getView().findViewById(R.id.viewFlipper), -1);
        swipe(container(main.get()).getView().findViewById(R.id.viewFlipper), -1);
        main.configurationChange(landscape(main.get()));
        ShadowLooper.idleMainLooper();
        pages = (ViewFlipper) container(main.get()).getView().findViewById(R.id.viewFlipper);
        assertEquals(5, pages.getChildCount());
        assertEquals(2, pages.getDisplayedChild());
    }

    // ---- helpers ----

    private static Configuration landscape(android.app.Activity activity) {
        // Copies the current configuration so that only the orientation differs.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return config;
    }

    private <T extends android.app.Activity> ActivityController<T> track(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    private MainActivity start() {
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Saving the current intro version as the last one seen makes MainActivity start without
     * launching the intro.
     */
    private MainActivity startWithoutIntro() {
        settings().save(UserSettings.KEY_LAST_INTRO_VERSION, IntroActivity.CURRENT_VERSION);
        return start();
    }

    private static UserSettings settings() {
        return ((WashAppApplication) RuntimeEnvironment.getApplication()).getUserSettings();
    }

    /**
     * Saves a filled account through UserSettings.saveUserAccount;
     * accountItemSignedInOpensAccountScreen shows that this alone counts as signed in.
     */
    private static void signIn() {
        UserAccount account = new UserAccount();
        account.setUsername("max.mustermann@example.com");
        account.setPassword("Waschtag24");
        account.setServerId(1001L);
        account.setVorname("Max");
        account.setNachname("Mustermann");
        account.setCardVersion(1);
        account.setKundenTyp(0);
        settings().saveUserAccount(account);
    }

    private static Fragment container(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void select(MainActivity activity, int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Calls the activity's handler directly with the real menu item, requires it to report the
        // item as handled, and then idles so that the fragment transaction runs.
        assertTrue(activity.onNavigationItemSelected(nav.getMenu().findItem(itemId)));
        ShadowLooper.idleMainLooper();
    }

    private static void assertTitle(MainActivity activity, int title) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(title), toolbar.getTitle().toString());
    }

    private static void assertStorePage(Intent intent) {
        assertNotNull(intent);
        assertEquals(MainActivity.STORE_URL, intent.getData().toString());
    }

    /**
     * The first started intent whose action or target class is the given name (the map's
     * location permission request comes in between), or null.
     */
    private static Intent started(android.app.Activity activity, String name) {
        Intent intent;
        // getNextStartedActivity takes each intent it returns off the queue, so intents skipped
        // here are gone, and a later call sees only intents started afterwards.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (name.equals(intent.getAction())
                    || (intent.getComponent() != null && name.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Draws frames for half a second, as a device does, so that the drawer's slide (driven from
     * its draw) ends.
     */
    private static void settle(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms each come to 480 ms, about half a second.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /**
     * A horizontal swipe across the middle of the view: direction -1 to the left, +1 to the right.
     */
    private static void swipe(View view, int direction) {
        float density = view.getResources().getDisplayMetrics().density;
        // Starts 160 dp from the left edge and moves 120 dp in the given direction; at density 2,
        // a swipe with direction -1 goes from 320 px to 80 px at y 400 px.
        float from = 160 * density;
        float to = from + direction * 120 * density;
        float y = 200 * density;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        // The down, move and up events are 100 ms apart, with the move at the midpoint, so they
        // form one drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, to, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * One dot per page along the bottom, the shown page's dot in the primary colour, the others
     * grey.
     */
    private static void assertDots(ViewFlipper flipper, int shown) {
        Bitmap bitmap = Bitmap.createBitmap(flipper.getWidth(), flipper.getHeight(), Bitmap.Config.ARGB_8888);
        flipper.draw(new Canvas(bitmap));
        float density = flipper.getResources().getDisplayMetrics().density;
        // Dot centres are 26 dp apart; x is the first dot's centre, placed so the row sits in the
        // middle. For example, at density 2 the step is 52 px, and with a width of 720 px and 5
        // dots x = 360 - 4 * 52 / 2 = 256 px.
        float step = 2 * (5 + 8) * density;
        float x = flipper.getWidth() / 2 - (flipper.getChildCount() - 1) * step / 2;
        // Samples 20 dp above the bottom edge.
        int y = Math.round(flipper.getHeight() - 20 * density);
        int primary = ContextCompat.getColor(flipper.getContext(), R.color.colorPrimary);
        for (int i = 0; i < flipper.getChildCount(); i++) {
            // The pixel at each dot's centre must match the colour exactly.
            assertEquals("dot " + i, i == shown ? primary : Color.GRAY, bitmap.getPixel(Math.round(x + i * step), y));
        }
    }

    private static void layout(View view) {
        View root = view.getRootView();
        // Measures and lays out at the current size and bounds, so children are created without
        // the view moving.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    private static AlertDialog showingUpdateDialog() {
        // Returns the first showing AlertDialog of any kind, not only the update dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}

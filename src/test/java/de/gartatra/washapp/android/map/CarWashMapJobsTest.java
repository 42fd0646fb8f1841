/*
 * Checks the car wash map end to end by starting MainActivity under Robolectric, with the backend
 * chosen through the washapp.api.url system property. It covers syncing into the DAO database,
 * markers, the details and filter sheet, location and permissions, the fly-in panel, the list and
 * navigation. Every activity comes from start(), which keeps its controller so tearDown can
 * destroy the ones still alive. Asynchronous work is awaited with TestDevice.waitFor or by idling
 * the main looper. Markers are mapped back to stored car washes by exact position, so assertions
 * speak in server ids. Permissions and location fixes are fed through Robolectric shadows of the
 * application and the LocationManager.
 */
package de.gartatra.washapp.android.map;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import de.gartatra.washapp.android.IntroActivity;
import de.gartatra.washapp.android.MainActivity;
import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.TestDevice;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.CarWashListAdapter;
import de.gartatra.washapp.android.fragments.CarWashDetailsFragment;
import de.gartatra.washapp.android.fragments.CarWashListFragment;
import de.gartatra.washapp.android.fragments.CarWashMapFragment;
import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.CarwashDao;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The car wash map, from MainActivity through the backend replacement and the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarWashMapJobsTest {

    /**
     * A loopback URL on port 1; tests put it into washapp.api.url so every backend request fails
     * to connect.
     */
    private static final String CLOSED_PORT = "http://127.0.0.1:1/";
    /**
     * One entry per start() call; the filters test destroys its first activity itself, so tearDown
     * checks isDestroyed before destroying.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private WashAppApplication app;

    @Before
    public void setUp() {
        TestDevice.prepare();
        app = (WashAppApplication) RuntimeEnvironment.getApplication();
        // Records the current intro version as already seen under the last-intro key, before any
        // activity starts.
        app.getUserSettings().save(UserSettings.KEY_LAST_INTRO_VERSION, IntroActivity.CURRENT_VERSION);
        // GPS stays enabled unless a test switches it off, so the location button only reaches the
        // settings dialog once both providers are disabled.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : controllers) {
            // Destroying an activity that is already destroyed is skipped; pause, stop and destroy
            // are only run on live ones.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        TestDevice.prepare();
    }

    /** The car washes load from the backend into the database and show as markers. */
    @Test
    public void carWashesLoadFromBackendAndShowAsMarkers() {
        MainActivity activity = start();
        GoogleMap map = waitForMarkers(activity, 5);
        // The five synced car washes are in the database, not only on the map.
        assertEquals(5, app.getDaoSession().getCarwashDao().count());
        assertEquals(set(101, 102, 103, 104, 105), shown(map));
        assertEquals(View.GONE, activity.findViewById(R.id.mapViewLoadedStatus).getVisibility());
    }

    /** Without the backend the stored car washes show. */
    @Test
    public void withoutBackendStoredCarWashesShow() {
        // The property is read when the app builds its backend requests; the closed port makes the
        // sync fail, leaving only the two rows inserted below.
        System.setProperty("washapp.api.url", CLOSED_PORT);
        app.getDaoSession().getCarwashDao().insert(carwash(201, 52.0, 9.0));
        app.getDaoSession().getCarwashDao().insert(carwash(202, 52.1, 9.1));
        MainActivity activity = start();
        assertEquals(set(201, 202), shown(waitForMarkers(activity, 2)));
        // Stored car washes are enough to hide the status text, unlike the last test, where none
        // are stored and the download hint shows.
        assertEquals(View.GONE, activity.findViewById(R.id.mapViewLoadedStatus).getVisibility());
    }

    /** A marker opens the details sheet; navigate starts maps; favourite toggles with its icons. */
    @Test
    public void markerOpensDetailsSheetWithNavigateAndFavourite() throws Exception {
        // Registers an activity for http links to maps.google.com, so the navigate intent has a
        // target to resolve to.
        installMapsApp();
        MainActivity activity = start();
        GoogleMap map = waitForMarkers(activity, 5);
        View root = activity.getWindow().getDecorView();

        map.clickMarker(marker(map, 101));
        // Clicking a marker posts the sheet change; settle lets it and its slide finish before the
        // state is read.
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(root.findViewById(R.id.bottom_sheet)).getState());
        // The opening hours are one text with three lines joined by newlines; the last line reads
        // closed.
        assertEquals(Arrays.asList("WaschPark Hannover-List", "Podbielskistraße 210", "30177 Hannover",
                "list@waschpark.example", "0511 9876510", "07:00 – 20:00\n08:00 – 20:00\nclosed", "210 cm", "230 cm"),
                texts(root, R.id.tv_carwash_name, R.id.tv_carwash_adress1, R.id.tv_carwash_adress2, R.id.tv_value_mail,
                        R.id.tv_value_phone, R.id.tv_value_opening_hours, R.id.tv_max_height, R.id.tv_max_width));
        ViewGroup packages = (ViewGroup) root.findViewById(R.id.ll_package_list);
        assertEquals(4, packages.getChildCount());
        // Only the first of the four package rows is checked; its price string is built with the
        // same locale format as price().
        assertEquals(Arrays.asList("Basis", price(6.90)), texts(packages.getChildAt(0), R.id.tv_name, R.id.tv_price));

        root.findViewById(R.id.btn_navigate).performClick();
        // The navigation link carries car wash 101's latitude and longitude as daddr, separated by
        // a comma.
        assertEquals("http://maps.google.com/maps?daddr=52.39385,9.77012", started(activity, Intent.ACTION_VIEW).getDataString());

        map.clickMarker(marker(map, 104));
        settle();
        assertEquals("CleanCar Garbsen", text(root, R.id.tv_carwash_name));
        // Car wash 104 is open at the time of the test, and its car-front image is hidden.
        assertEquals(R.drawable.open_state_open, icon(root, R.id.iv_open_indicator));
        assertEquals(View.GONE, root.findViewById(R.id.iv_car_front).getVisibility());
        assertEquals(R.drawable.favoriten_stern_inaktiv, icon(root, R.id.iv_favorite));

        // Clicking a collapsed sheet expands it; the favourite button below is only shown once the
        // sheet is expanded.
        root.findViewById(R.id.bottom_sheet).performClick(); // the collapsed sheet expands
        settle();
        assertTrue(root.findViewById(R.id.btn_favorite).isShown());
        root.findViewById(R.id.btn_favorite).performClick();
        // stored() clears the session first, so this reads the flag written to the database rather
        // than a cached entity.
        assertTrue(stored(104).getFavorite());
        assertEquals(R.drawable.favorite_active, icon(root, R.id.iv_favorite));
        // Both star views swap their drawable together: the one in the header and the button in
        // the expanded part.
        assertEquals(R.drawable.favorite_active, icon(root, R.id.btn_favorite));
        root.findViewById(R.id.btn_favorite).performClick();
        assertFalse(stored(104).getFavorite());
        assertEquals(R.drawable.favoriten_stern_inaktiv, icon(root, R.id.iv_favorite));
    }

    /** The filters narrow the markers and tint the filter button; the seek values persist. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filtersNarrowMarkersTintButtonAndPersist() {
        Carwash favourite = carwash(103, 0, 0);
        // The favourite flag set before the sync must survive it, as the favourite filter below
        // leaves 103 alone.
        favourite.setFavorite(true); // marked before the sync
        app.getDaoSession().getCarwashDao().insert(favourite);
        MainActivity activity = start();
        GoogleMap map = waitForMarkers(activity, 5);
        View root = activity.getWindow().getDecorView();
        // With no filter set, the icon's centre pixel is black.
        assertEquals(Color.BLACK, filterButtonColour(root));

        root.findViewById(R.id.btn_filter).performClick();
        settle();
        // The filter button opens the sheet fully expanded, and the favourite button of the
        // details part stays hidden.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(root.findViewById(R.id.bottom_sheet)).getState());
        assertFalse(root.findViewById(R.id.btn_favorite).isShown());
        press(root, R.id.seekBarTyreWidth, 10); // 25 mm a key press
        // Filtering runs asynchronously, so each step waits until the marker set matches rather
        // than asserting at once.
        TestDevice.waitFor(() -> shown(map).equals(set(102, 103, 104)));
        // Any active filter tints the icon in the primary colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), filterButtonColour(root));
        press(root, R.id.seekBarCarHeight, 6); // 20 cm a key press
        TestDevice.waitFor(() -> shown(map).equals(set(103, 104)));

        root.findViewById(R.id.switchIsFavorite).performClick();
        TestDevice.waitFor(() -> shown(map).equals(set(103)));
        root.findViewById(R.id.switchIsFavorite).performClick();
        root.findViewById(R.id.switchIsOpen).performClick();
        Set<Integer> openNow = set(104); // open around the clock
        // Car wash 103's status depends on the current time, so the expected set is worked out
        // with the same view model and date the filter uses.
        if (new CarWashDetailViewModel(app, stored(103)).getOpeningStatus(new Date()) == CarWashDetailViewModel.STATUS_OPEN) {
            openNow.add(103);
        }
        TestDevice.waitFor(() -> shown(map).equals(openNow));
        root.findViewById(R.id.switchIsOpen).performClick();
        press(root, R.id.seekBarCarWidth, 11); // 15 cm a key press
        TestDevice.waitFor(() -> shown(map).equals(set(104)));

        // Destroying the first activity and starting another shows that the filter values were
        // persisted, not only held in views.
        controllers.get(0).pause().stop().destroy();
        MainActivity again = start();
        // Ten presses of 25 mm end at 300 mm, six of 20 cm at 220 cm, and eleven of 15 cm at 265
        // cm. The base values are 50 mm, 100 cm and 100 cm.
        assertEquals(Arrays.asList("300mm", "220cm", "265cm"), texts(again.getWindow().getDecorView(),
                R.id.seekBarTyreWidthValue, R.id.seekBarCarHeightValue, R.id.seekBarCarWidthValue));
        // The switches were turned off again, so only the persisted seek values filter, and they
        // leave 104 alone.
        assertEquals(set(104), shown(waitForMarkers(again, 1)));
    }

    /** Permission asked; the location button frames the user and the two nearest; location off asks for settings. */
    @Test
    public void locationPermissionThenCameraToUserAndNearestTwo() {
        // The fix is set before the activity starts, so it is the last known location when the
        // button asks for it.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, userLocation());
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        GoogleMap map = waitForMarkers(activity, 5);

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // PERMISSION_GRANTED is 0, so a fresh int array reports every requested permission as
        // granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        activity.findViewById(R.id.btn_location).performClick();
        ShadowLooper.idleMainLooper();
        // The camera target is the centre of the box spanning the user and the two nearest car
        // washes. Their latitudes run from 52.37412 to 52.41921 and their longitudes from 9.60034
        // to 9.70821, with the user at 52.39, 9.66 inside that box.
        LatLng target = map.getCameraPosition().target; // centre of user, Linden (105) and Garbsen (104)
        assertEquals((52.37412 + 52.41921) / 2, target.latitude, 1e-6);
        assertEquals((9.60034 + 9.70821) / 2, target.longitude, 1e-6);

        Location moved = userLocation(); // Ronnenberg: Linden (105) and Laatzen (102) are nearest now
        moved.setLatitude(52.32);
        moved.setLongitude(9.655);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        activity.findViewById(R.id.btn_location).performClick();
        ShadowLooper.idleMainLooper();
        target = map.getCameraPosition().target;
        // At 52.32, 9.655 the user now sets the box's western edge: the longitudes run from the
        // user's 9.655 to 9.79915, and the latitudes from 52.31602 to 52.37412.
        assertEquals((52.31602 + 52.37412) / 2, target.latitude, 1e-6);
        assertEquals((9.655 + 9.79915) / 2, target.longitude, 1e-6);

        // With both providers off, the location button shows the dialog asking the user to enable
        // them instead of moving the camera.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.btn_location).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.gps_or_network_not_enabled), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts the system location settings; started() skips the permission
        // request started earlier.
        assertNotNull(started(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** With only the approximate location allowed: that is enough, the last fix is taken. */
    @Test
    public void approximateLocationAloneIsEnough() {
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, userLocation());
        // Both providers carry the same fix, so the outcome does not depend on which provider is
        // read.
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, userLocation());
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Only the coarse permission is granted; every other requested permission, fine
            // location included, is reported as denied.
            results[i] = Manifest.permission.ACCESS_COARSE_LOCATION.equals(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
        // No toast means the denied fine permission did not count as a refusal.
        assertNull(ShadowToast.getLatestToast());
        // The fix at 52.39 reached the app's location subject, even though only coarse location
        // was allowed.
        assertEquals(52.39, app.getLocationSubject().getValue().getData().getLatitude(), 1e-9);
    }

    /** The fly-in panel shows the cheapest near car wash, its buttons beside a long name; navigate, close, swipe and tap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flyInPanelShowsCheapestNearCarWash() throws Exception {
        installMapsApp();
        grantLocation();
        // At 52.35, 9.67 this stored car wash is 4.5 km from the user, nearer than Garbsen's 5.2
        // km. Its 3.90 package is also cheaper than the synced ones.
        Carwash ronnenberg = carwash(201, 52.35, 9.67); // stored beside the synced ones, nearer than Garbsen (104)
        ronnenberg.setName("Schaumoase Ronnenberg");
        ronnenberg.setCity("Ronnenberg");
        app.getDaoSession().getCarwashDao().insert(ronnenberg);
        // The null first argument leaves the row id to the database; the package links to the car
        // wash through the id the insert above assigned.
        app.getDaoSession().getWashPackageDao().insert(new WashPackage(null, 2011, "Schaum", 3.90, ronnenberg.getId()));
        MainActivity activity = start();
        // Six markers: the five synced car washes plus the stored one, which the sync does not
        // remove.
        waitForMarkers(activity, 6);
        View panel = activity.findViewById(R.id.ll_fly_in_panel);
        TestDevice.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Schaumoase Ronnenberg, Ronnenberg", km(4.5), "from " + price(3.90)),
                texts(panel, R.id.tv_name, R.id.tv_distance, R.id.tv_price));
        settle();
        // A button whose laid-out width equals its unconstrained measured width was not squeezed
        // by the long name, and its right edge must lie inside the panel.
        for (int id : new int[] {R.id.ll_navigation, R.id.ll_close_panel}) {
            View button = panel.findViewById(id);
            int width = button.getWidth();
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(button.getMeasuredWidth(), width);
            assertTrue(button.getRight() <= panel.getWidth());
        }

        panel.findViewById(R.id.ll_navigation).performClick();
        assertEquals("http://maps.google.com/maps?daddr=52.35,9.67", started(activity, Intent.ACTION_VIEW).getDataString());
        panel.findViewById(R.id.ll_close_panel).performClick();
        // Closing hides the panel until the location button brings it back.
        assertEquals(View.GONE, panel.getVisibility());

        activity.findViewById(R.id.btn_location).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A left swipe across the details area dismisses the panel just as the close button does.
        swipe(panel.findViewById(R.id.ll_details));
        assertEquals(View.GONE, panel.getVisibility());

        activity.findViewById(R.id.btn_location).performClick();
        // Tapping the details area opens the details screen for the panel's car wash in the main
        // container.
        panel.findViewById(R.id.ll_details).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof CarWashDetailsFragment);
        assertEquals("Schaumoase Ronnenberg", text(activity.getWindow().getDecorView(), R.id.tv_carwash_name));
    }

    /** The list shows the filtered car washes by distance with open state and favourite; a row opens details. */
    @Test
    public void listShowsFilteredCarWashesSortedAndRowOpensDetails() {
        // Car height 220 cm chosen earlier: Langenhagen (103) and Garbsen (104) take it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("filterCarHeight", 120).commit();
        grantLocation();
        MainActivity activity = start();
        // Only two markers appear, because the height filter is read on start.
        waitForMarkers(activity, 2);

        activity.findViewById(R.id.btn_washList).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof CarWashListFragment);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_carwash_list);
        // 4000 px is tall enough that every row is laid out and counted as a child.
        layOut(list, 4000);
        assertEquals(2, list.getChildCount());
        // Rows are sorted by distance: Garbsen at 5.2 km comes before Langenhagen.
        assertEquals(Arrays.asList("CleanCar Garbsen", km(5.2)), texts(list.getChildAt(0), R.id.tv_name, R.id.tv_distance));
        assertEquals(R.drawable.open_state_open, icon(list.getChildAt(0), R.id.iv_open_indicator));
        assertEquals(R.drawable.favoriten_stern_inaktiv, icon(list.getChildAt(0), R.id.iv_favorite));
        assertEquals("Autowaschstraße Langenhagen Nord", text(list.getChildAt(1), R.id.tv_name));

        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof CarWashDetailsFragment);
        assertEquals("Autowaschstraße Langenhagen Nord", text(activity.getWindow().getDecorView(), R.id.tv_carwash_name));
    }

    /** While the list scrolls, a row bound to another car wash shows only that one's distance. */
    @Test
    public void scrolledListRowsShowOnlyTheirOwnDistance() {
        grantLocation();
        MainActivity activity = start();
        waitForMarkers(activity, 5);
        activity.findViewById(R.id.btn_washList).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_carwash_list);
        layOut(list, 4000);
        // The row height is measured in the tall layout first; the list is then made one row high
        // so scrolling recycles views.
        int row = list.getChildAt(0).getHeight();
        layOut(list, row);
        for (int i = 0; i < 4; i++) {
            // Each scroll of one row height rebinds a recycled view to the next car wash.
            list.scrollBy(0, row); // rows leave and are bound to the next car washes
        }
        View shown = list.getChildAt(list.getChildCount() - 1);
        List<String> written = new ArrayList<>();
        ((TextView) shown.findViewById(R.id.tv_distance)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                written.add(s.toString());
            }
        });

        Location moved = userLocation();
        moved.setLatitude(52.32);
        // A new location makes the rows recompute their distances. The visible row must receive
        // exactly one text, the distance of the item at its own adapter position, and no write
        // meant for a car wash it showed earlier.
        app.getLocationSubject().onNext(new ApiResult<>(moved));
        CarWashDetailViewModel item = ((CarWashListAdapter) list.getAdapter()).getItems().get(list.getChildAdapterPosition(shown));
        assertEquals(Arrays.asList(app.getString(R.string.x_km, item.getDistance())), written);
    }

    /** Back closes the open sheet first; the drawer's car washes item returns to the map. */
    @Test
    public void backClosesSheetFirstAndDrawerItemReturnsToMap() {
        MainActivity activity = start();
        GoogleMap map = waitForMarkers(activity, 5);
        map.clickMarker(marker(map, 102));
        settle();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // With the sheet collapsed, back hides it and stays on the map; no toast appears.
        activity.onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertTrue(container(activity) instanceof CarWashMapFragment);
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.btn_washList).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof CarWashListFragment);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Choosing the car washes drawer item from the list returns to the map and leaves the back
        // stack empty.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_carwashes));
        ShadowLooper.idleMainLooper();
        assertTrue(container(activity) instanceof CarWashMapFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Without the backend and none stored: the download hint; when the network comes back, the updates restart. */
    @Test
    public void withoutBackendDownloadHintUntilNetworkBackRestartsUpdates() {
        // The backend URL is saved so it can be restored after the network comes back.
        String backend = System.getProperty("washapp.api.url");
        System.setProperty("washapp.api.url", CLOSED_PORT);
        MainActivity activity = start();
        TextView status = (TextView) activity.findViewById(R.id.mapViewLoadedStatus);
        TestDevice.waitFor(() -> status.getText().length() > 0);
        // With nothing stored and the backend unreachable, the status text asks for a first
        // download, and no markers are drawn.
        assertEquals(app.getString(R.string.needs_download_carwashes_once), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        GoogleMap map = googleMap(activity);
        assertEquals(0, map.getMarkers().size());

        System.setProperty("washapp.api.url", backend);
        // The connectivity broadcast is what restarts the updates; the backend URL is back in
        // place before it is sent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestDevice.waitFor(() -> map.getMarkers().size() == 5);
        assertEquals(View.GONE, status.getVisibility());
    }

    // ---- helpers ----

    private MainActivity start() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs work posted during those calls.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static GoogleMap googleMap(MainActivity activity) {
        // A one-element array carries the map out of the callback, because a lambda can only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The map is handed over through a callback, so the looper is idled for it to run before
        // the array is read.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static GoogleMap waitForMarkers(MainActivity activity, int count) {
        GoogleMap map = googleMap(activity);
        // Waits for exactly this many markers, so a map that later shows more or fewer does not
        // pass.
        TestDevice.waitFor(() -> map.getMarkers().size() == count);
        return map;
    }

    /** The server ids of the car washes that have a marker on the map. */
    private Set<Integer> shown(GoogleMap map) {
        // A TreeSet compares equal to the sets built by set() whatever the marker order, and
        // prints its ids sorted.
        Set<Integer> ids = new TreeSet<>();
        for (Marker marker : map.getMarkers()) {
            ids.add(idOf(marker));
        }
        return ids;
    }

    private Marker marker(GoogleMap map, int idServer) {
        for (Marker marker : map.getMarkers()) {
            if (idOf(marker) == idServer) {
                return marker;
            }
        }
        // A missing id fails the test here instead of returning null to a click.
        throw new AssertionError("no marker for " + idServer);
    }

    private int idOf(Marker marker) {
        // Every stored car wash is compared by exact position; the first match wins, and -1 means
        // no stored row sits at the marker.
        for (Carwash carwash : app.getDaoSession().getCarwashDao().loadAll()) {
            if (marker.getPosition().equals(new LatLng(carwash.getLatitude(), carwash.getLongitude()))) {
                return carwash.getIdServer();
            }
        }
        return -1;
    }

    private Carwash stored(int idServer) {
        // Clearing the session drops cached entities, so the query reads the rows as they are now
        // in the database.
        app.getDaoSession().clear();
        return app.getDaoSession().getCarwashDao().queryBuilder().where(CarwashDao.Properties.IdServer.eq(idServer)).unique();
    }

    private static Set<Integer> set(Integer... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /**
     * A minimal row with a "Stored" name and lastUpdate 0; its coordinates are the only data the
     * map needs to draw a marker.
     */
    private static Carwash carwash(int idServer, double lat, double lng) {
        Carwash carwash = new Carwash();
        carwash.setIdServer(idServer);
        carwash.setName("Stored " + idServer);
        carwash.setLatitude(lat);
        carwash.setLongitude(lng);
        carwash.setLastUpdate(0L);
        return carwash;
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Between Linden (105: 3.7 km, from 6.00) and Garbsen (104: 5.2 km, from 4.90). */
    private static Location userLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.39);
        location.setLongitude(9.66);
        // The fix is stamped with the current time, so its age is always near zero when the app
        // reads it.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Location allowed earlier, with a last fix at the user's place. */
    private void grantLocation() {
        // Grants both location permissions and sets the GPS fix, so starting the activity finds
        // location already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, userLocation());
    }

    /** A maps app that handles the navigation links. */
    private void installMapsApp() throws Exception {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // A null port makes the filter accept maps.google.com on any port.
        filter.addDataAuthority("maps.google.com", null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    /** The next started intent with the given action (the permission request comes in between), or null. */
    private static Intent started(MainActivity activity, String action) {
        Intent intent;
        do {
            // Each call consumes the next started intent. Intents with other actions are skipped
            // and lost, and null means none is left.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    private static Fragment container(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(root, id));
        }
        return texts;
    }

    private static int icon(View root, int id) {
        // The shadow reports which drawable resource the image was inflated from, so icons compare
        // by resource id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Key presses to the right on a seek bar, as a user with a keyboard moves it. */
    private static void press(View root, int seekBar, int times) {
        for (int i = 0; i < times; i++) {
            // Only ACTION_DOWN events are sent; each one moves the seek bar by one step.
            root.findViewById(seekBar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    /** The colour the filter button's icon is drawn in. */
    private static int filterButtonColour(View root) {
        // The icon is copied from its constant state and drawn into an ARGB bitmap; the centre
        // pixel stands for its colour. The tests calling this run in native graphics mode, so the
        // bitmap holds drawn pixels.
        Drawable icon = ((ImageView) root.findViewById(R.id.btn_filter)).getDrawable().getConstantState().newDrawable();
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String price(double value) {
        // Uses the default locale, matching the app's decimal separator. For example, 6.90 becomes
        // "6,90 €" in German and "6.90 €" in English.
        return String.format(Locale.getDefault(), "%.2f", value) + " \u20ac";
    }

    private static String km(double value) {
        // One decimal place in the default locale; 4.5 becomes "4.5 km" or "4,5 km".
        return String.format(Locale.getDefault(), "%.1f", value) + " km";
    }

    /** Lays the list out 1080 px wide and the given height high. */
    private static void layOut(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measuring alone does not position children; layout places the rows so getChildAt and
        // getChildCount see them.
        list.layout(0, 0, 1080, height);
    }

    /** Lets posted sheet changes and their slide animations finish. */
    private static void settle() {
        // Runs the main looper's tasks due within the next second of the paused clock, which
        // covers the sheet's posted changes and their animations.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A horizontal swipe to the left across the view. */
    private static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        // The swipe starts 150 dp from the left, converted to pixels by the display density. For
        // example, density 2 gives 300 px.
        float from = 150 * view.getResources().getDisplayMetrics().density;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        // The up event comes 200 ms later at x 10 on the same row, with no move events in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}

/*
 * A process-wide application object that sets up shared services once and holds state that the
 * screens share. Outside LeakCanary's analyzer process, onCreate installs leak detection, sets
 * remote config defaults, starts Crashlytics, creates the user settings, and opens the washapp
 * SQLite database with foreign keys enabled, wrapped in a DaoSession. Activities and fragments
 * reach the database, the settings, the location subject and the view models through getters. They
 * also use helpers for fragment replacement, action bar changes, a single shared progress dialog
 * and a data reset. In the analyzer process every field set in onCreate stays null.
 */
package de.gartatra.washapp.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.leakcanary.LeakCanary;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.helpers.LocationPermissionHelper;
import de.gartatra.washapp.android.models.DaoMaster;
import de.gartatra.washapp.android.models.DaoSession;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.UsageList;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.viewmodels.CarWashFilterViewModel;
import de.gartatra.washapp.android.viewmodels.CarwashListViewModel;

import io.fabric.sdk.android.Fabric;
import io.reactivex.subjects.BehaviorSubject;

public class WashAppApplication extends MultiDexApplication {

    private LocationPermissionHelper locationPermissionHelper;
    private UserSettings userSettings;
    private DaoSession daoSession;

    private SQLiteDatabase database;

    private CarwashListViewModel carwashListViewModel;

    private CarWashFilterViewModel carwashFilterViewModel;

    private BehaviorSubject<ApiResult<Location>> locationSubject;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate() {
        super.onCreate();

        // Returning here skips all of the setup below, so the getters return null in this process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        LeakCanary.install(this);

        // Remote config defaults and settings
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        firebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings);

        // Fabric
        Fabric.with(this, new Crashlytics());
        // These custom keys are attached to every crash report sent from this process.
        Fabric.getKit(Crashlytics.class).core.setString("Flavor", "");
        Fabric.getKit(Crashlytics.class).core.setString("Build-Type", "release");

        locationPermissionHelper = new LocationPermissionHelper();

        userSettings = new UserSettings(this);

        // Create ORM Database, incl. DaoMaster, DaoSession for access
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "washapp", null);
        // greenDAO's DevOpenHelper creates the tables on first open; on a schema version upgrade
        // it drops and recreates them.
        database = helper.getWritableDatabase();

        daoSession = new DaoMaster(database).newSession();

        // SQLite leaves foreign key enforcement off for each connection by default, so it is
        // switched on here for this one connection.
        if (!database.isReadOnly()) {
            // Enable foreign key constraints
            database.execSQL("PRAGMA foreign_keys=ON");
        }

        // Setup Location Subject
        locationSubject = BehaviorSubject.create();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public LocationPermissionHelper getLocationPermissionHelper() {
        return locationPermissionHelper;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The model is built only once, with the first activity passed in. Later calls keep the
     * existing model even when they pass a different activity.
     */
    public void initCarwashListViewModel(RxAppCompatActivity activity) {
        if (carwashListViewModel == null) {
            carwashListViewModel = new CarwashListViewModel(activity);
        }
    }

    public CarwashListViewModel getCarwashListViewModel() {
        return carwashListViewModel;
    }

    /**
     * Unlike the list model, this one is replaced on every call.
     */
    public void setCarwashFilterViewModel(CarWashFilterViewModel model) {
        carwashFilterViewModel = model;
    }

    public CarWashFilterViewModel getCarwashFilterViewModel() {
        return carwashFilterViewModel;
    }

    public BehaviorSubject<ApiResult<Location>> getLocationSubject() {
        return locationSubject;
    }

    /**
     * Replaces the content of the container with the given fragment and optionally
     * adds the transaction to the back stack under the given tag.
     */
    public void replaceFragment(RxAppCompatActivity parentActivity, RxFragment newFragment, String tag, Boolean addToBackStack) {
        // The target is R.id.container, so the activity's layout must contain a view with that id.
        FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();

        // The two-argument form sets only the enter and exit animations; popping the back stack
        // uses no custom animation.
        transaction.setCustomAnimations(
                R.anim.view_transition_in_left,
                R.anim.view_transition_out_right
        );

        transaction.replace(R.id.container, newFragment);

        // addToBackStack is unboxed here, so passing null throws a NullPointerException.
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }

        // commit schedules the transaction to run later; the fragment manager rejects it once the
        // activity has saved its state.
        transaction.commit();
    }

    public void setActionBarTitle(RxAppCompatActivity parentActivity, String title) {
        // This needs the activity to have a support action bar; getSupportActionBar returns null
        // when it has none.
        parentActivity.getSupportActionBar().setTitle(title);
    }

    public void setActionBarSubtitle(RxAppCompatActivity parentActivity, String title) {
        parentActivity.getSupportActionBar().setSubtitle(title);
    }

    public void setActionBarVisible(RxAppCompatActivity parentActivity, boolean visible) {
        try {
            if (visible) {
                parentActivity.getSupportActionBar().show();
            }
            else {
                parentActivity.getSupportActionBar().hide();
            }
        }
        catch (NullPointerException exception) {
            // A missing action bar ends up here, so the call only logs the stack trace and changes
            // nothing.
            exception.printStackTrace();
        }
    }

    public ProgressDialog showProgressDialog(Context context) {

        // Any earlier dialog is dismissed first, so at most one dialog held here is open. The new
        // dialog is returned without being shown, so callers must call show(). Because it cannot
        // be cancelled, only code can close it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(context, R.style.WashAppProgressDialog);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // enable multiDex
        MultiDex.install(this);
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Clears the user settings and the stored usages, then pops the activity's whole back stack at
     * once; a null name with POP_BACK_STACK_INCLUSIVE removes every entry.
     */
    public void resetAppData(RxAppCompatActivity parentActivity) {
        // Clear local data
        getUserSettings().clear();
        new UsageList(getDaoSession()).deleteUsagesInDb();

        // Clean back stack
        parentActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}

/*
 * Hosts the app's navigation drawer and a container into which the application object swaps
 * fragments. On create it sets up the toolbar and drawer, opens the intro if the stored intro
 * version is older, and registers a connectivity receiver. Each resume registers on the EventBus,
 * starts car wash list updates and checks Play services; the first fragment is started only once
 * that check passes. Each resume also fetches remote config and, when the "disable_app" flag is
 * true, shows a non-cancelable dialog that links to the store. Pause undoes the registration, the
 * updates and the dialog. Back presses go to a fragment's listener first, then to the drawer, then
 * to the back stack, and finally to a press-twice-to-exit rule.
 */
package de.gartatra.washapp.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import de.gartatra.washapp.android.events.AgbAcceptedFromMainEvent;
import de.gartatra.washapp.android.events.IntValue;
import de.gartatra.washapp.android.fragments.AccountFragment;
import de.gartatra.washapp.android.fragments.CarWashMapFragment;
import de.gartatra.washapp.android.fragments.FaqFragment;
import de.gartatra.washapp.android.fragments.ImprintFragment;
import de.gartatra.washapp.android.fragments.PrivacyAndAgbFragment;
import de.gartatra.washapp.android.fragments.QrCodeFragment;
import de.gartatra.washapp.android.fragments.RatingFragment;
import de.gartatra.washapp.android.fragments.SignUpFragment;
import de.gartatra.washapp.android.fragments.TutorialFragment;
import de.gartatra.washapp.android.listeners.NetworkStateReceiver;
import de.gartatra.washapp.android.listeners.OnBackPressedListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends RxAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /** The app's store page, opened by the update dialog and by RatingFragment. */
    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.example.carwash";
    private Menu mMenu;
    private DrawerLayout mDrawer;
    private NetworkStateReceiver mNetworkStateReceiver;

    /**
     * Kept so that a later fetch result or onPause can dismiss the previous dialog before another
     * one is shown.
     */
    private AlertDialog mMaintenanceDialog;

    private WashAppApplication mWashApp;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;


    /**
     * True only during the 2000 ms after a first back press at the root. A second press inside
     * that window exits.
     */
    private boolean mDblClickedBackPress = false;
    /**
     * A fragment installs this listener. When it returns true, the back press counts as handled
     * and none of the default steps run.
     */
    private OnBackPressedListener mOnBackPressedListener;
    /**
     * Set once the Play services check has passed and the first fragment has started, so later
     * resumes do not add the fragment again.
     */
    private boolean mMapFragmentAdded;

    public void setOnBackpressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWashApp = (WashAppApplication) getApplication();
        // Must run before onResume, which calls startUpdates on the view model it creates.
        mWashApp.initCarwashListViewModel(MainActivity.this);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        if (mDrawer != null) {
            mDrawer.addDrawerListener(toggle);
        }

        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Example: with a stored version of 0 and CURRENT_VERSION 1, the intro starts.
        // IntroActivity then saves 1, so later launches skip it.
        if (mWashApp.getUserSettings().getLastIntroVersion() < IntroActivity.CURRENT_VERSION) {
            startActivity(new Intent(this, IntroActivity.class));
        }

        mNetworkStateReceiver = new NetworkStateReceiver();
        // Registered here and unregistered in onDestroy, so the receiver lives from create to
        // destroy rather than from resume to pause.
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns true only on SUCCESS. Otherwise it shows the resolution dialog when the error is
     * user-resolvable, or else finishes the activity. Both of those cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private void handlePlayServicesCheck() {
        // This branch runs at most once per activity instance. It hides the update prompt, removes
        // the retry listener and starts the first fragment. Once the flag is set, neither branch
        // runs on later resumes.
        if (!mMapFragmentAdded && checkPlayServices()) {
            mMapFragmentAdded = true;
            View view = findViewById(R.id.updatePlayServices);
            view.setVisibility(View.GONE);
            View button = findViewById(R.id.btInstallPlayServices);
            button.setOnClickListener(null);
            startFirstFragment();
        } else if (!mMapFragmentAdded) {
            View view = findViewById(R.id.updatePlayServices);
            view.setVisibility(View.VISIBLE);
            View button = findViewById(R.id.btInstallPlayServices);
            // The retry button only reruns the check and its dialog. The prompt is hidden and the
            // fragment started on the next onResume, where this method runs again.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPlayServices();
                }
            });
            // The drawer stays locked closed until startFirstFragment unlocks it.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AgbAcceptedFromMainEvent event) {
        mWashApp.setActionBarSubtitle(this, "");
        startFirstFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IntValue event) {
        if (mWashApp == null) {
            return;
        }

        // Only the value 1 restarts the list updates; any other value is ignored.
        if (event.getValue() == 1) {
            mWashApp.getCarwashListViewModel().startUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Updates run from resume to pause, and onPause stops them.
        mWashApp.getCarwashListViewModel().startUpdates();

        this.handlePlayServicesCheck();


        // Values are activated only after a successful fetch. After a failure, getBoolean reads
        // the values that were already active.
        mFirebaseRemoteConfig.fetch(900) //LifeTime = 15 Minutes
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                        }

                        // The result can arrive after finish(), for example after
                        // checkPlayServices has closed the activity. In that case no dialog is
                        // built.
                        if (!isFinishing()) {
                            // The flag read is "disable_app"; when it is true, the blocking dialog
                            // below is shown.
                            boolean updateAvailable = mFirebaseRemoteConfig.getBoolean("disable_app");

                            // The old dialog is dismissed before a new one may be created, so at
                            // most one is showing and the field refers to it.
                            if (mMaintenanceDialog != null && mMaintenanceDialog.isShowing()) {
                                mMaintenanceDialog.dismiss();
                            }

                            if (updateAvailable) {
                                mMaintenanceDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppTheme_AlertDialog)
                                        .setIcon(R.drawable.ic_info_black_24dp)
                                        .setTitle(R.string.update_available_dialog_headline)
                                        .setMessage(R.string.update_available_dialog_text)
                                        .setNeutralButton(R.string.update_available_dialog_button_text, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dialog cannot be cancelled, so this button is
                                                // the only way to leave it. When the user returns,
                                                // onResume fetches again and can show the dialog
                                                // once more.
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(STORE_URL));
                                                startActivity(intent);
                                            }

                                        })
                                        .setCancelable(false)
                                        .show();
                            }

                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        mWashApp.getCarwashListViewModel().stopUpdates();

        // A dialog left showing here would be replaced or re-shown by the next resume's fetch
        // anyway.
        if (mMaintenanceDialog != null && mMaintenanceDialog.isShowing()) {
            mMaintenanceDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWashApp.getProgressDialog() != null) {
            mWashApp.getProgressDialog().dismiss();
        }

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mNetworkStateReceiver);
        super.onDestroy();
    }

    private void startFirstFragment() {
        // Undoes the LOCK_MODE_LOCKED_CLOSED set by handlePlayServicesCheck when Play services
        // were missing.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Null and an empty list both count as no fragments. Only in that case, or over the terms
        // shown at start, is the map added.
        if (getSupportFragmentManager().getFragments() == null ||
                getSupportFragmentManager().getFragments().size() == 0 ||
                getSupportFragmentManager().findFragmentById(R.id.container) instanceof PrivacyAndAgbFragment) {
            // A signed-in user who accepted older terms sees the terms first; agreeing posts
            // AgbAcceptedFromMainEvent, which calls this again.
            if (mWashApp.getUserSettings().isLoggedIn() && mWashApp.getUserSettings().getAgbVersion() < Constants.AGB_VERSION) {
                Bundle bundle = new Bundle();
                // Marks the terms fragment as opened from this activity. Its acceptance then
                // arrives here as AgbAcceptedFromMainEvent.
                bundle.putBoolean("checkFromMain", true);
                PrivacyAndAgbFragment fragment = PrivacyAndAgbFragment.newInstance();
                fragment.setArguments(bundle);
                // Like the map below, this fragment is passed false, whereas the drawer entries
                // pass true.
                mWashApp.replaceFragment(this, fragment, PrivacyAndAgbFragment.TAG_FRAGMENT, false);
                return;
            }
            mWashApp.replaceFragment(this, CarWashMapFragment.newInstance(), "CARWASHMAP", false);
        }
    }

    @Override
    public void onBackPressed() {
        // Any exception from the listener is swallowed and back stays false, so the press falls
        // through to the default handling below.
        boolean back = false;

        try {
            if (mOnBackPressedListener != null) {
                back = mOnBackPressedListener.onBackPressed();
            }
        } catch (Exception ignored) {
        }

        if (!back) {
            // The steps run in order: an open drawer is closed first, an empty back stack leads to
            // the exit rule, and anything else pops the back stack.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                checkDblBackPressedForExit();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem logoutMenuItem = menu.findItem(R.id.logout);
        // The logout item starts hidden every time the menu is created.
        logoutMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.logout) {
            // Logout is handled entirely by the application's resetAppData, and the event is
            // consumed.
            mWashApp.resetAppData(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each selection first resets the title and clears the subtitle; some branches then set
        // their own subtitle.
        mWashApp.setActionBarTitle(this, getString(R.string.menu_carwashes));
        mWashApp.setActionBarSubtitle(this, "");

        int id = item.getItemId();

        if (id == R.id.nav_account) {
            if (!mWashApp.getUserSettings().isLoggedIn()) {
                mWashApp.setActionBarSubtitle(this, getString(R.string.sign_up_title));
                mWashApp.replaceFragment(this, SignUpFragment.newInstance(), "SIGNUP", true);
            } else {
                mWashApp.replaceFragment(this, AccountFragment.newInstance(), "MYACCOUNT", true);
            }
        } else if (id == R.id.nav_carwashes) {
            // Pops every back stack entry inclusively, leaving only the fragment that was added
            // without the back stack, such as the map.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (id == R.id.nav_faq) {
            mWashApp.replaceFragment(this, FaqFragment.newInstance(), "FAQ", true);
        } else if (id == R.id.nav_tutorial) {
            mWashApp.replaceFragment(this, TutorialFragment.newInstance(), "TUTORIAL", true);
        } else if (id == R.id.nav_imprint) {
            mWashApp.replaceFragment(this, ImprintFragment.newInstance(), "IMPRINT", true);
        } else if (id == R.id.nav_rating) {
            mWashApp.replaceFragment(this, RatingFragment.newInstance(), "RATING", true);
        } else if (id == R.id.nav_qrcode) {
            mWashApp.replaceFragment(this, QrCodeFragment.newInstance(), "QRCODE", true);
        }

        // The drawer is closed after every selection, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    private void checkDblBackPressedForExit() {
        if (mDblClickedBackPress) {
            // The second press inside the window ends the whole process, not just this activity.
            System.exit(0);
        } else {
            mDblClickedBackPress = true;
            Toast.makeText(this, R.string.toast_press_back_again_for_exit, Toast.LENGTH_SHORT).show();
            // Example: presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms find the flag
            // reset, so only the toast appears again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDblClickedBackPress = false;
                }
            }, 2000);
        }
    }

}

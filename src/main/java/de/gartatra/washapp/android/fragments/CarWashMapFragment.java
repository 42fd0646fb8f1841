/*
 * Shows car washes as clustered markers on a map fragment, with a bottom sheet that switches
 * between the selected wash's details and a filter form, and a fly-in panel that advertises the
 * cheapest wash. Filter seek bars and switches feed BehaviorSubjects into a CarWashFilterViewModel
 * stored on the application; its results flow into setMarkers, which fills the cluster manager
 * and, on the first non-empty result, triggers the fly-in panel. Location fixes from
 * LocationManager go to the application's location subject and, while following is on, move the
 * camera. Permission outcomes travel as sticky PermissionResultEvents, so the handler runs even
 * when the grant arrives before EventBus registration in onResume. onPause undoes everything
 * onResume registers.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.MainActivity;
import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.Views.FilterSeekBar;
import de.gartatra.washapp.android.Views.FilterSwitchCompatView;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.events.PermissionResultEvent;
import de.gartatra.washapp.android.events.ViewSwipedEvent;
import de.gartatra.washapp.android.helpers.CarWashClusterRenderer;
import de.gartatra.washapp.android.helpers.CarWashSortComparator;
import de.gartatra.washapp.android.helpers.LocationPermissionHelper;
import de.gartatra.washapp.android.helpers.NavigationHelper;
import de.gartatra.washapp.android.listeners.OnBackPressedListener;
import de.gartatra.washapp.android.listeners.SwipeGestureListener;
import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;
import de.gartatra.washapp.android.viewmodels.CarwashListViewModel;
import de.gartatra.washapp.android.viewmodels.CarWashFilterViewModel;
import de.gartatra.washapp.android.viewmodels.LocationClusterItem;
import de.gartatra.washapp.android.viewmodels.LoginViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED;
import static android.support.design.widget.BottomSheetBehavior.STATE_EXPANDED;
import static android.support.design.widget.BottomSheetBehavior.STATE_HIDDEN;

/**
 * Marker clicks reach this class through the ClusterManager created in onMapReady, and
 * MainActivity reaches it as the back-press listener while it is resumed.
 */
public class CarWashMapFragment extends RxFragment implements OnMapReadyCallback, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener, OnBackPressedListener {
	public static final String TAG_FRAGMENT = "CARWASHMAP";
	/**
	 * True while the location, filter and list buttons are shown. hideButtons and showButton keep
	 * it in step with the buttons.
	 */
	private boolean isVisible = true;
	private FloatingActionButton btnLocation;
	private FloatingActionButton btnFilter;
	private FloatingActionButton btnWashList;
	private RxAppCompatActivity mContext;
	private WashAppApplication mWashApp;
	private ProgressDialog mProgressDialog;
	private FloatingActionButton btnFavorite;
	private FloatingActionButton btnNavigate;
	private MapView mMapView;
	private GoogleMap mGoogleMap;
	/**
	 * Camera target for the first move in onMapReady. It starts at a fixed default and is
	 * refreshed from the live camera before each location fix, so a later onMapReady on the same
	 * instance reopens where the map was.
	 */
	private LatLng mLastTarget;

	/**
	 * Holds the last non-empty filter result. Null until setMarkers receives one; an empty result
	 * leaves the previous list here. gotoMyLocation sorts it in place, which changes the order
	 * showCheapestCarWash later sees.
	 */
	private ArrayList<CarWashDetailViewModel> mCarWashList;
	/**
	 * Starts at 6 in onCreate and is overwritten on every camera move, so a recreated map keeps
	 * the user's zoom.
	 */
	private float mCurrentZoom;

	private TextView tvMail;
	private TextView tvPhone;
	private TextView tvCarwashName;
	private TextView tvCarwashAdress1;
	private TextView tvCarwashAdress2;
	private TextView tvOpeningHoursText;
	private TextView tvMaxHeight;
	private TextView tvMaxWidth;
	private TextView tvOpeningHours;
	private TextView mMapViewLoadedStatus;
	private TextView tvLineHeight;
	private TextView tvLineWidth;

	private LinearLayout llPackageList;
	private LinearLayout mBottomSheet;
	private LinearLayout mFlyInPanel;
	private LinearLayout llDetails;

	private ScrollView svCarwashDetails;
	private ImageView ivOpenIndicator;
	private ImageView ivFavorite;
	private ImageView ivCarFront;

	private BottomSheetBehavior mBottomSheetBehavior;
	private FrameLayout mIncludedFramelayoutDetails;
	private FrameLayout mIncludedFramelayoutFilter;
	/**
	 * Null until the first marker tap. It is replaced on each tap, and the navigate button checks
	 * it for null before use.
	 */
	private CarWashDetailViewModel mSelectedCarWashDetailViewModel;
	/**
	 * Limits the fly-in panel to one showing. setMarkers subscribes to a distance only while this
	 * is false, and the location button clears it to show the panel again.
	 */
	private boolean mFlyInPanelWasShown;
	/**
	 * Null until onMapReady. setMarkers returns early without it.
	 */
	private ClusterManager<LocationClusterItem> mClusterManager;
	private FilterSeekBar mFilterSeekBarTyreWidth;
	private FilterSeekBar mFilterSeekBarCarHeight;
	private FilterSeekBar mFilterSeekBarCarWidth;
	private FilterSwitchCompatView mFilterSwitchIsFavorite;
	private FilterSwitchCompatView mFilterSwitchIsOpen;
	private TextView mSeekBarTyreWidthValue;
	private TextView mSeekBarCarHeightValue;
	private TextView mSeekBarCarWidthValue;
	private LocationManager mLocationManager;
	private LoginViewModel mLoginViewModel;
	/**
	 * Provider name from getBestProvider with empty criteria. Because enabledOnly is false, a
	 * disabled provider can be chosen; the value is null only when no provider exists, and each
	 * caller checks for that.
	 */
	private String mBestProvider;
	private LocationListener mLocationListener;
	/**
	 * Set by the location button and cleared on any camera move, including the animation that
	 * gotoMyLocation starts. So one press recenters the camera once rather than tracking
	 * continuously.
	 */
	private boolean mFollowLocation;
	/**
	 * Shared by the sort in gotoMyLocation and the cheapest pick in showCheapestCarWash, so both
	 * use the same ordering.
	 */
	private CarWashSortComparator mCarWashComparator = new CarWashSortComparator(true);

	/**
	 * Takes no arguments; all state is built in onCreate and onCreateView.
	 */
	public static CarWashMapFragment newInstance() {
		CarWashMapFragment oCarWashMapFragment = new CarWashMapFragment();
		return oCarWashMapFragment;
	}

	/**
	 * Fragments are recreated by the framework through this public no-argument constructor.
	 */
	public CarWashMapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLastTarget = new LatLng(51.4, 10.2652);
		mCurrentZoom = 6f;
		mContext = (RxAppCompatActivity) getActivity();
		mWashApp = (WashAppApplication) mContext.getApplication();
		// checkIfUpdated runs on every creation, because it also writes the stored version code.
		// When it clears the user settings, the login check is skipped.
		Boolean updated = checkIfUpdated();
		// Account validation runs only on a fresh start, not on recreation from saved state.
		if(savedInstanceState == null && !updated)
			startAccountValidation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mWashApp.setActionBarTitle(mContext, getString(R.string.menu_carwashes));
		mWashApp.setActionBarSubtitle(mContext, "");
		mProgressDialog = mWashApp.showProgressDialog(getContext());
		mProgressDialog.show();

		mLocationManager =
				(LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Besides choosing a provider, this calls NavigationHelper.showLocationSettingsDialog each
		// time.
		this.setBestProvider();
		this.initializeLocationListeners();

		View rootView = inflater.inflate(
				R.layout.fragment_carwashmap, container,
				false);
		btnLocation = (FloatingActionButton) rootView.findViewById(R.id.btn_location);
		btnFilter = (FloatingActionButton) rootView.findViewById(R.id.btn_filter);
		btnWashList = (FloatingActionButton) rootView.findViewById(R.id.btn_washList);
		tvCarwashAdress1 = (TextView) rootView.findViewById(R.id.tv_carwash_adress1);
		tvCarwashAdress2 = (TextView) rootView.findViewById(R.id.tv_carwash_adress2);
		tvCarwashName = (TextView) rootView.findViewById(R.id.tv_carwash_name);
		ivOpenIndicator = (ImageView) rootView.findViewById(R.id.iv_open_indicator);
		ivFavorite = (ImageView) rootView.findViewById(R.id.iv_favorite);
		tvMail = (TextView) rootView.findViewById(R.id.tv_value_mail);
		tvPhone = (TextView) rootView.findViewById(R.id.tv_value_phone);
		tvOpeningHoursText = (TextView) rootView.findViewById(R.id.tv_value_opening_hours_text);
		tvOpeningHours = (TextView) rootView.findViewById(R.id.tv_value_opening_hours);
		llPackageList = (LinearLayout) rootView.findViewById(R.id.ll_package_list);
		tvMaxWidth = (TextView) rootView.findViewById(R.id.tv_max_width);
		tvMaxHeight = (TextView) rootView.findViewById(R.id.tv_max_height);
		tvLineWidth = (TextView) rootView.findViewById(R.id.tv_line_width);
		tvLineHeight = (TextView) rootView.findViewById(R.id.tv_line_height);
		ivCarFront = (ImageView) rootView.findViewById(R.id.iv_car_front);
		btnFavorite = (FloatingActionButton) rootView.findViewById(R.id.btn_favorite);
		btnNavigate = (FloatingActionButton) rootView.findViewById(R.id.btn_navigate);
		svCarwashDetails = (ScrollView) rootView.findViewById(R.id.sv_carwash_details);
		mMapViewLoadedStatus = (TextView) rootView.findViewById(R.id.mapViewLoadedStatus);
		mFlyInPanel = (LinearLayout) rootView.findViewById(R.id.ll_fly_in_panel);
		mMapView = (MapView) rootView.findViewById(R.id.mapView);
		// MapView needs its lifecycle forwarded by hand: onCreate here, and onResume, onPause,
		// onDestroy and onLowMemory in the matching callbacks below. getMapAsync later calls
		// onMapReady.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(this);
		btnNavigate.hide();
		mIncludedFramelayoutDetails = (FrameLayout) rootView.findViewById(R.id.includedFramelayoutDetails);
		mIncludedFramelayoutFilter = (FrameLayout) rootView.findViewById(R.id.includedFramelayoutFilter);
		// Details start visible and the filter starts gone. addTopMarginToViewInLandscape, run
		// inside initFilterWidgets, reads the filter visibility, so the sheet starts with a zero
		// top margin.
		mIncludedFramelayoutDetails.setVisibility(View.VISIBLE);
		mIncludedFramelayoutFilter.setVisibility(View.GONE);
		mBottomSheet = (LinearLayout) rootView.findViewById(R.id.bottom_sheet);

		// Passing true resets both switches to off and builds the first filter view model, which
		// starts the marker pipeline.
		initFilterWidgets(rootView, true);

		setButtonListeners();

		//hack to handle the scrollview inside the bottomsheet
		svCarwashDetails.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// mBottomSheetBehavior is assigned only a few lines later, but it is read only
				// when a touch arrives. Returning true while collapsed consumes the touch so the
				// details cannot scroll, and lifting the finger expands the sheet.
				if (e.getAction() == MotionEvent.ACTION_UP && mBottomSheetBehavior.getState() == STATE_COLLAPSED)
					setBottomsheetState(STATE_EXPANDED, true);
				return mBottomSheetBehavior.getState() == STATE_COLLAPSED;
			}
		});

		mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
		initBottomSheetBehavior();
		// The delayed form posts the hide, so it applies after the sheet has been laid out.
		setBottomsheetState(STATE_HIDDEN, true);

		// Without this, onPrepareOptionsMenu would not be called, and the logout item would stay
		// visible.
		setHasOptionsMenu(true);


		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();

		//Make sure that the OnBackPressedListener is always MainActivity
		//when the fragment is resumed.
		((MainActivity) mContext).setOnBackpressedListener(this);

		if (mMapView != null) {
			mMapView.onResume();
		}

		// Hides the status text once the local database holds at least one car wash row.
		if (mWashApp != null && mWashApp.getDaoSession().getCarwashDao().count() > 0)
			mMapViewLoadedStatus.setVisibility(View.GONE);

		// The check avoids registering twice, which EventBus rejects. Registering also delivers
		// any pending sticky PermissionResultEvent.
		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		if (mBestProvider != null) {
			try {
				// Asks for updates at most every 3000 ms with no minimum distance. Without
				// permission, SecurityException is ignored and no updates arrive.
				mLocationManager.requestLocationUpdates(mBestProvider, 3000, 0, mLocationListener);
			} catch (SecurityException ex) {
			}
		}

		mWashApp.setActionBarTitle((RxAppCompatActivity) getActivity(), getString(R.string.menu_carwashes));
		mWashApp.setActionBarSubtitle((RxAppCompatActivity) getActivity(), "");
	}


	@Override
	public void onPause() {
		super.onPause();

		//Make sure to currenty set OnBackPressedListener is removed on
		//pause, beware of null Pointer
		((MainActivity) mContext).setOnBackpressedListener(null);

		if (mMapView != null) {
			mMapView.onPause();
		}

		if(EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		try {
			mLocationManager.removeUpdates(mLocationListener);
		} catch (SecurityException ex) {
		}

		mWashApp.getCarwashListViewModel().stopUpdates();
		if (mLoginViewModel != null) {
			// Only set when startAccountValidation ran, hence the null check.
			mLoginViewModel.reset();
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		requestLocationPermission();

		mGoogleMap = googleMap;
		// Uses the remembered target and zoom, which start at the defaults from onCreate, for
		// example zoom 6 on first display.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLastTarget, mCurrentZoom));

		mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Passes the current state: with buttons visible (true) the click hides them, and
				// with them hidden (false) it shows them.
				changeButtonVisibilityOnMapStatus(isVisible);
			}
		});

		this.mClusterManager = new ClusterManager<>(mContext, mGoogleMap);
		this.mClusterManager.setRenderer(new CarWashClusterRenderer(mContext, mGoogleMap, this.mClusterManager));
		this.mClusterManager.setOnClusterClickListener(this);
		// The cluster manager receives raw marker clicks and dispatches them to onClusterClick or
		// onClusterItemClick.
		this.mGoogleMap.setOnMarkerClickListener(this.mClusterManager);
		this.mClusterManager.setOnClusterItemClickListener(this);
		// Each camera step stores the zoom, stops following the location, and lets the cluster
		// manager re-cluster for the new zoom.
		this.mGoogleMap.setOnCameraMoveListener(() -> {
			CameraPosition cameraPos = this.mGoogleMap.getCameraPosition();
			mCurrentZoom = cameraPos.zoom;
			mFollowLocation = false;
			this.mClusterManager.onCameraChange(cameraPos);
		});
	}

	/**
	 * Every listener is null-guarded, because each button comes from findViewById on the inflated
	 * layout.
	 */
	private void setButtonListeners() {
		if (btnLocation != null) {
			btnLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// When the panel was already shown, clearing the flag first lets
					// showCheapestCarWash pass its guard and show the panel again.
					if (mFlyInPanelWasShown) {
						mFlyInPanelWasShown = false;
						showCheapestCarWash("");
					}
					// Following is switched on before the permission request. A granted result
					// then gives a fix, and onLocationChanged moves the camera to it.
					mFollowLocation = true;
					requestLocationPermission();
				}
			});
		}

		if (btnNavigate != null) {
			btnNavigate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mSelectedCarWashDetailViewModel != null) {
						NavigationHelper oNavigationHelper = new NavigationHelper(mContext);
						oNavigationHelper.navigateTo(mSelectedCarWashDetailViewModel);

					}
				}
			});
		}

		if (btnFilter != null) {
			btnFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the included layouts to the filter before the margin is recomputed, so
					// landscape gets the 10 margin. setPeekHeight takes pixels, so the collapsed
					// sheet is 1 px tall.
					mIncludedFramelayoutDetails.setVisibility(View.GONE);
					mIncludedFramelayoutFilter.setVisibility(View.VISIBLE);
					addTopMarginToViewInLandscape(mBottomSheet, 10);
					mBottomSheetBehavior.setPeekHeight(1);
					mBottomSheet.requestLayout();
					mBottomSheet.invalidate();
					//Change the button visibility to be able to hide the map
					hideButtons();
					btnNavigate.hide();
					setBottomsheetState(STATE_EXPANDED, true);
				}
			});
		}
		if (btnWashList != null) {
			btnWashList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWashApp.replaceFragment(mContext, CarWashListFragment.newInstance(), "carwashList", true);
				}
			});
		}

		if (btnFavorite != null) {
			btnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The favorite observable subscribed in onClusterItemClick picks up the change
					// and refreshes both icons.
					mSelectedCarWashDetailViewModel.toggleFavorite(mWashApp);
				}
			});
		}

	}

	/**
	 * The parameter decides which way the buttons go: true hides them and false
	 * shows them. A map click passes the current isVisible value, so each click toggles the
	 * buttons. The sheet is hidden in both cases.
	 */
	private void changeButtonVisibilityOnMapStatus(Boolean hide) {
		setBottomsheetState(STATE_HIDDEN, true);
		if (hide)
			hideButtons();
		else
			showButton();
	}

	/**
	 * Also closes the fly-in panel, so hiding the buttons never leaves it on screen.
	 */
	private void hideButtons() {
		isVisible = false;
		btnLocation.hide();
		btnFilter.hide();
		btnWashList.hide();
		closeFlyIn();
	}

	private void showButton() {
		isVisible = true;
		btnLocation.show();
		btnFilter.show();
		btnWashList.show();
	}

	/**
	 * When the helper returns true, a granted result is posted as a sticky event, so the same
	 * handler as the dialog path runs. Otherwise the outcome arrives through
	 * onRequestPermissionsResult.
	 */
	private void requestLocationPermission() {
		if (mWashApp != null && mWashApp.getLocationPermissionHelper().checkAndRequestPermission(mContext, this, LocationPermissionHelper.LOCATION_PERMISSIONS, LocationPermissionHelper.REQUEST_CODE_LOCATION, true))
			EventBus.getDefault().postSticky(new PermissionResultEvent(LocationPermissionHelper.RESULT_GRANTED));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int requestResult = mWashApp.getLocationPermissionHelper().onRequestPermissionsResult(mContext, requestCode, permissions, grantResults);
		if (requestCode == LocationPermissionHelper.REQUEST_CODE_LOCATION) {
			EventBus.getDefault().postSticky(new PermissionResultEvent(requestResult));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onEventMainThread(PermissionResultEvent event) {
		if (event.getResult() == LocationPermissionHelper.RESULT_GRANTED) {
			try {
				setBestProvider();
				if (this.mBestProvider != null) {
					Location oMyLocation = mLocationManager.getLastKnownLocation(this.mBestProvider);

					if (oMyLocation != null) {
						mLocationListener.onLocationChanged(oMyLocation);
					} else {
						mLocationManager.requestLocationUpdates(this.mBestProvider, 3000, 0, mLocationListener);
					}
				}
			} catch (SecurityException ex) {
			}
		}
		// Removed on every outcome. Otherwise the sticky event would be redelivered on each later
		// registration in onResume.
		EventBus.getDefault().removeStickyEvent(event);

	}

	private void initializeLocationListeners() {
		// Only onLocationChanged does anything; status and provider changes are ignored.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location oLocation) {
				if (oLocation != null) {
					if (mGoogleMap != null && mGoogleMap.getCameraPosition() != null) {
						mLastTarget = mGoogleMap.getCameraPosition().target;
					}
					try {
						// Wraps the fix in an ApiResult and pushes it to the application's
						// location subject for other observers.
						mWashApp.getLocationSubject().onNext(new ApiResult(oLocation));
						if (mFollowLocation) {
							gotoMyLocation(oLocation);
						}
					} catch (SecurityException ex) {
					}
				}

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
		};
	}

	private void setBestProvider() {
		// An empty Criteria puts no requirement on accuracy, power or cost. getBestProvider
		// therefore picks among all providers.
		NavigationHelper oNavigationHelper = new NavigationHelper(mContext);
		oNavigationHelper.showLocationSettingsDialog();

		Criteria oCriteria = new Criteria();
		this.mBestProvider = mLocationManager.getBestProvider(oCriteria, false);
	}

	/**
	 * Frames the camera on the user plus the two nearest washes. For example, with five washes the
	 * bounds cover the location and the first two after sorting; with no list they cover only the
	 * location.
	 */
	private void gotoMyLocation(Location oLocation) {
		if (mGoogleMap != null) {
			try {

				// Throws SecurityException without location permission; the catch below ignores it
				// and no camera move happens.
				mGoogleMap.setMyLocationEnabled(true);
				LatLng myLocation = new LatLng(oLocation.getLatitude(), oLocation.getLongitude());

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				//adds position of current location
				builder.include(myLocation);
				//adds the position of the 2 nearest car washes to location bounds
				if (mCarWashList != null && mCarWashList.size() > 0) {
					Collections.sort(mCarWashList, mCarWashComparator);
					for (int i = 0; i < Math.min(2, mCarWashList.size()); i++) {
						builder.include(mCarWashList.get(i).getLatLng());
					}
				}
				int padding = convertDpToPx(100); // offset from edges of the map in pixels
				// convertDpToPx(100) gives 200 px on a 2.0-density screen. That padding keeps all
				// included points away from the map edges.
				CameraUpdate cameraUpdate
						= CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
				mGoogleMap.animateCamera(cameraUpdate);
			} catch (SecurityException ex) {
			}
		}
	}

	@Override
	public boolean onClusterClick(Cluster cluster) {
		changeButtonVisibilityOnMapStatus(false);
		return true;
	}

	@Override
	public boolean onClusterItemClick(ClusterItem clusterItem) {

		Boolean isFilterVisible = (mIncludedFramelayoutFilter.getVisibility() == View.VISIBLE);
		// Final because the posted Runnable below captures it.
		final int status;

		if (!isFilterVisible) {
			LocationClusterItem selectedClusterItem = (LocationClusterItem) clusterItem;
			// loadDeep fetches the car wash row together with its related data by the item's
			// location id.
			Carwash detailCarWash = mWashApp.getDaoSession().getCarwashDao().loadDeep(selectedClusterItem.getLocationId());
			CarWashDetailViewModel selectedCarWashViewModel = new CarWashDetailViewModel(mContext, detailCarWash);
			if (mSelectedCarWashDetailViewModel != null) {
				// Adds empty dispose callbacks to the previously selected view model's favorite and
				// distance observables before that model is replaced; the results are unused.
				mSelectedCarWashDetailViewModel.getFavoriteObservable().doOnDispose(() -> {
				});
				mSelectedCarWashDetailViewModel.getDistanceObservable().doOnDispose(() -> {
				});

			}

			mSelectedCarWashDetailViewModel = selectedCarWashViewModel;
			// Each favorite emission re-tints the icons and rebuilds the filter view model. The
			// subscription lasts until the fragment is destroyed.
			mSelectedCarWashDetailViewModel.getFavoriteObservable().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(isFavorite -> {
				toggleBtnFavorite(isFavorite);
			});

			loadDetails(mSelectedCarWashDetailViewModel);

			status = STATE_COLLAPSED;
			mIncludedFramelayoutDetails.setVisibility(View.VISIBLE);
			mIncludedFramelayoutFilter.setVisibility(View.GONE);
			mBottomSheet.setMinimumHeight(0);
			// Sets the collapsed height to 85 dp, for example 255 px at density 3. This undoes the
			// 1 px peek the filter button sets.
			mBottomSheetBehavior.setPeekHeight(convertDpToPx(85));
			mBottomSheet.requestLayout();
			mBottomSheet.invalidate();
		} else {
			status = STATE_HIDDEN;
		}

		// Posted so the state change runs after the pending layout pass from requestLayout above.
		new Handler().post(new Runnable() {
			@Override
			public void run() {

				setBottomsheetState(status, false);
			}
		});

		return isFilterVisible;
	}

	/**
	 * mutate gives this drawable its own state, so tinting the star on ivFavorite does not tint
	 * the untinted copy put on btnFavorite. The filter is then rebuilt so the favorite switch
	 * filters against the new state.
	 */
	private void toggleBtnFavorite(Boolean isFavorite) {
		Drawable oFavoriteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, isFavorite ? R.drawable.favorite_active : R.drawable.favoriten_stern_inaktiv)).mutate();
		DrawableCompat.setTint(oFavoriteIcon, ContextCompat.getColor(mContext, R.color.favorite_inactive_custom));
		ivFavorite.setImageDrawable(oFavoriteIcon);

		oFavoriteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), isFavorite ? R.drawable.favorite_active : R.drawable.favoriten_stern_inaktiv)).mutate();
		btnFavorite.setImageDrawable(oFavoriteIcon);
		createAndSubscribeToFilter();
	}

	/**
	 * Builds a fresh filter view model from the current widgets' subjects. The order is tyre
	 * width, car height, car width, then favorite, open. It replaces the one on the application,
	 * and its output is wired to setMarkers and the filter button tint.
	 */
	private void createAndSubscribeToFilter() {
		ArrayList<Observable<Integer>> oIntegerSubjectList = new ArrayList<Observable<Integer>>() {{
			add(mFilterSeekBarTyreWidth.getBehaviorSubject());
			add(mFilterSeekBarCarHeight.getBehaviorSubject());
			add(mFilterSeekBarCarWidth.getBehaviorSubject());
		}};

		ArrayList<Observable<Boolean>> oBooleanSubjectList = new ArrayList<Observable<Boolean>>() {{
			add(mFilterSwitchIsFavorite.getBehaviorSubject());
			add(mFilterSwitchIsOpen.getBehaviorSubject());
		}};

		// The view model also gets the current car wash list from the application's list view
		// model and this fragment as lifecycle owner.
		mWashApp.setCarwashFilterViewModel(new CarWashFilterViewModel(this, oIntegerSubjectList, oBooleanSubjectList, mWashApp.getCarwashListViewModel().getCarwashes()));
		mWashApp.getCarwashFilterViewModel().getResults().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(oCWApiResult -> {
			setMarkers(oCWApiResult);
		});

		// The active flag only recolors the filter button through handleFilterStatus.
		mWashApp.getCarwashFilterViewModel().getFilterActive().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(isFilterActivated -> {
			handleFilterStatus(isFilterActivated);
		});
	}

	/**
	 * Runs only while the panel has not been shown. When no cheapest wash can be found it returns
	 * with the flag still false, so a later call can try again.
	 */
	private void showCheapestCarWash(String distance) {
		if (!mFlyInPanelWasShown) {
			CarwashListViewModel oCarwashListViewModel = new CarwashListViewModel(mContext);
			CarWashDetailViewModel oCarWashDetailViewModel = oCarwashListViewModel.getCheapestCarwash(mCarWashList, mCarWashComparator);
			if (oCarWashDetailViewModel == null)
				return;
			final CarWashDetailViewModel finalCheapest = oCarWashDetailViewModel;
			WashPackage oCheapestWashPackage = oCarWashDetailViewModel.getWashPackage();
			// A wash without a package is shown with a price of 0 instead of failing on a null
			// package.
			Double dPrice = oCheapestWashPackage != null ? oCheapestWashPackage.getPrice() : Double.valueOf(0d);
			((TextView) mFlyInPanel.findViewById(R.id.tv_distance)).setText(getString(R.string.x_km, String.valueOf(oCarWashDetailViewModel.getDistance())));
			((TextView) mFlyInPanel.findViewById(R.id.tv_name)).setText(oCarWashDetailViewModel.getName() + ", " + oCarWashDetailViewModel.getCity());
			((TextView) mFlyInPanel.findViewById(R.id.tv_price)).setText(getString(R.string.from_x, oCarWashDetailViewModel.formatPrice(dPrice)));
			LinearLayout close = (LinearLayout) mFlyInPanel.findViewById(R.id.ll_close_panel);
			llDetails = (LinearLayout) mFlyInPanel.findViewById(R.id.ll_details);
			// Swipes on the details row go through SwipeGestureListener and close the panel via
			// the ViewSwipedEvent handler below.
			llDetails.setOnTouchListener(new SwipeGestureListener());
			llDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CarWashDetailsFragment oCarWashDetailsFragment = CarWashDetailsFragment.newInstance();
					// finalCheapest is captured, so the detail screen and navigation use the wash
					// chosen at display time even if the list changes later.
					oCarWashDetailsFragment.setViewModel(finalCheapest);
					((WashAppApplication) mContext.getApplication()).replaceFragment(mContext, oCarWashDetailsFragment, "CarWashDetails", true);

				}
			});
			mFlyInPanel.findViewById(R.id.ll_navigation).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationHelper oNavigationHelper = new NavigationHelper(mContext);
					oNavigationHelper.navigateTo(finalCheapest);
				}
			});
			close.setOnClickListener(view -> closeFlyIn());

			Animation oFlyInFromLeft = AnimationUtils.loadAnimation(this.getContext(), R.anim.view_transition_in_left);
			// The slide-in from the left starts after a 2000 ms delay and decelerates.
			oFlyInFromLeft.setStartOffset(2000);
			oFlyInFromLeft.setInterpolator(new DecelerateInterpolator());
			mFlyInPanel.startAnimation(oFlyInFromLeft);
			mFlyInPanel.setVisibility(View.VISIBLE);
			mFlyInPanelWasShown = true;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onEvent(ViewSwipedEvent event) {
		if ((event.getView().isShown() && event.getView().equals(mFlyInPanel)) || event.getView().equals(llDetails))
			closeFlyIn();
	}

	private void closeFlyIn() {
		// Only animates when the panel is on screen, so repeated calls from hideButtons do
		// nothing.
		if (mFlyInPanel.isShown()) {
			Animation oFlyInFromLeft = AnimationUtils.loadAnimation(this.getContext(), R.anim.view_transition_out_left);
			oFlyInFromLeft.setInterpolator(new DecelerateInterpolator());
			mFlyInPanel.startAnimation(oFlyInFromLeft);
			mFlyInPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Every size view is first made visible, then hidden where data is missing. For example, with
	 * restrictions, a max height of 0 and a max width of 200, the height pair is hidden and the
	 * width shows the x_cm text for "200".
	 */
	private void loadDetails(CarWashDetailViewModel detailCarWashViewModel) {
		// Clears the previous wash's package rows. The addView calls below then request a new
		// layout.
		llPackageList.removeAllViewsInLayout();
		ivCarFront.setVisibility(View.VISIBLE);
		tvMaxHeight.setVisibility(View.VISIBLE);
		tvLineHeight.setVisibility(View.VISIBLE);
		tvMaxWidth.setVisibility(View.VISIBLE);
		tvLineWidth.setVisibility(View.VISIBLE);

		tvCarwashAdress1.setText(detailCarWashViewModel.getStreet());
		tvCarwashAdress2.setText(detailCarWashViewModel.getZipCity());
		tvCarwashName.setText(detailCarWashViewModel.getName());
		tvMail.setText(detailCarWashViewModel.getMail());
		tvPhone.setText(detailCarWashViewModel.getPhone());

		if (detailCarWashViewModel.hasSizeRestrictions()) {
			if (detailCarWashViewModel.getMaxHeight() > 0)
				tvMaxHeight.setText(getString(R.string.x_cm, String.valueOf(detailCarWashViewModel.getMaxHeight())));
			else {
				tvMaxHeight.setVisibility(View.GONE);
				tvLineHeight.setVisibility(View.GONE);
			}
			if (detailCarWashViewModel.getMaxWidth() > 0)
				tvMaxWidth.setText(getString(R.string.x_cm, String.valueOf(detailCarWashViewModel.getMaxWidth())));
			else {
				tvMaxWidth.setVisibility(View.GONE);
				tvLineWidth.setVisibility(View.GONE);
			}
		} else {
			ivCarFront.setVisibility(View.GONE);
			tvMaxHeight.setVisibility(View.GONE);
			tvLineHeight.setVisibility(View.GONE);
			tvMaxWidth.setVisibility(View.GONE);
			tvLineWidth.setVisibility(View.GONE);
		}

		List<WashPackage> listPrograms = detailCarWashViewModel.getWashPackages();
		for (int i = 0; i < listPrograms.size(); i++) {
			LayoutInflater layoutinflater = LayoutInflater.from(getContext());
			View child = layoutinflater.inflate(R.layout.row_wash_program, null);
			((TextView) child.findViewById(R.id.tv_name)).setText(
					listPrograms.get(i).getName());
			((TextView) child.findViewById(R.id.tv_price)).setText(
					detailCarWashViewModel.formatPrice(listPrograms.get(i).getPrice()));

			// Rows alternate colors by index: 0, 2, 4 use the even color and 1, 3 the odd one.
			child.setBackgroundColor(ContextCompat.getColor(getContext(), i % 2 == 0 ? R.color.alternating_row_even : R.color.alternating_row_odd));
			llPackageList.addView(child);
		}

		tvOpeningHoursText.setText(detailCarWashViewModel.getOpeningHoursText(getString(R.string.monday_to_friday), getString(R.string.saturday), getString(R.string.sunday)));
		tvOpeningHours.setText(detailCarWashViewModel.getOpeningHours());
		// The open or closed icon is worked out for the current time when the details are loaded
		// and is not refreshed afterwards.
		Drawable oOpeningHoursIcon = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, detailCarWashViewModel.getOpeningStatusIcon(detailCarWashViewModel.getOpeningStatus(new Date())))).mutate();
		ivOpenIndicator.setImageDrawable(oOpeningHoursIcon);

		// Same icon logic as toggleBtnFavorite, without rebuilding the filter.
		Boolean isFavorite = detailCarWashViewModel.isFavorite();
		Drawable oFavoriteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, isFavorite ? R.drawable.favorite_active : R.drawable.favoriten_stern_inaktiv)).mutate();
		DrawableCompat.setTint(oFavoriteIcon, ContextCompat.getColor(mContext, R.color.favorite_inactive_custom));
		ivFavorite.setImageDrawable(oFavoriteIcon);

		oFavoriteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, isFavorite ? R.drawable.favorite_active : R.drawable.favoriten_stern_inaktiv)).mutate();
		btnFavorite.setImageDrawable(oFavoriteIcon);

	}


	/**
	 * The progress dialog is hidden on every result, including errors. On error a message is shown
	 * and the markers stay as they were.
	 */
	private void setMarkers(ApiResult<ArrayList<CarWashDetailViewModel>> oCarwashListApiResult) {
		mProgressDialog.hide();
		if (oCarwashListApiResult.hasError()) {
			mMapViewLoadedStatus.setVisibility(View.VISIBLE);
			mMapViewLoadedStatus.setText(getString(R.string.needs_download_carwashes_once));
		} else {
			if (mGoogleMap == null)
				return;

			// An empty result keeps the old mCarWashList but still clears all markers below, so
			// the map shows none.
			if (oCarwashListApiResult.getData().size() > 0) {
				mMapViewLoadedStatus.setVisibility(View.GONE);
				mCarWashList = oCarwashListApiResult.getData();
				if (!mFlyInPanelWasShown) {
					// The first item's distance emission triggers the fly-in panel. Only the first
					// value (index 0) is used.
					mCarWashList.get(0).getDistanceObservable().compose(bindUntilEvent(FragmentEvent.DESTROY)).elementAt(0L)
							.subscribe(text -> showCheapestCarWash(text));
				}
			}
			// Clears every map overlay before the cluster items are rebuilt from the new data.
			mGoogleMap.clear();

			if (mClusterManager == null)
				return;
			mClusterManager.clearItems();

			for (CarWashDetailViewModel oCarWash : oCarwashListApiResult.getData()) {
				// Each item carries its wash id, which onClusterItemClick uses to load the full
				// record.
				LocationClusterItem offsetItem = new LocationClusterItem(oCarWash.getLatitude(), oCarWash.getLongitude(), oCarWash.getCarwashId(), R.drawable.map_marker);
				mClusterManager.addItem(offsetItem);
			}
			// Renders the new item set; without this call the added items would not appear.
			mClusterManager.cluster();
		}

	}

	/**
	 * An active filter tints the button with the primary color, otherwise black. The current
	 * drawable is wrapped and mutated so the tint stays on this button.
	 */
	private void handleFilterStatus(Boolean active) {
		@ColorInt int filterButtonTintColor = active ? ContextCompat.getColor(mContext, R.color.colorPrimary) : Color.BLACK;
		Drawable oFilterIcon = DrawableCompat.wrap(btnFilter.getDrawable()).mutate();
		DrawableCompat.setTint(oFilterIcon, filterButtonTintColor);
		btnFilter.setImageDrawable(oFilterIcon);
	}

	@Override
	public boolean onBackPressed() {
		if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED || mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
			svCarwashDetails.setScrollY(0);
			setBottomsheetState(STATE_HIDDEN, true);
			return true;
		}
		return false;
	}

	private void initBottomSheetBehavior() {

		//Behavior for the bottomsheet
		mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				//prevents bottomsheet to be resetted on expand/collapse
				switch (newState) {
					// Hiding always restores the details layout and the main buttons, so the next
					// marker tap starts from a known state.
					case BottomSheetBehavior.STATE_HIDDEN: {
						btnNavigate.hide();
						btnFavorite.setVisibility(View.INVISIBLE);
						mIncludedFramelayoutDetails.setVisibility(View.VISIBLE);
						mIncludedFramelayoutFilter.setVisibility(View.GONE);
						mBottomSheet.requestLayout();
						mBottomSheet.invalidate();
						showButton();
						break;
					}
					// Expanding closes the fly-in panel and shows the favorite button; navigate is
					// hidden when the filter is showing.
					case BottomSheetBehavior.STATE_EXPANDED: {
						closeFlyIn();

						if (mIncludedFramelayoutFilter.getVisibility() == View.VISIBLE) {
							btnNavigate.hide();
						}
						btnFavorite.show();
						break;
					}
					case BottomSheetBehavior.STATE_COLLAPSED: {
						//Drag handle fix, drag from expand into collapse
						if (mIncludedFramelayoutDetails.getVisibility() == View.GONE) {
							btnNavigate.hide();
							mIncludedFramelayoutDetails.setVisibility(View.VISIBLE);
							mIncludedFramelayoutFilter.setVisibility(View.GONE);
							mBottomSheet.requestLayout();
							mBottomSheet.invalidate();
							setBottomsheetState(STATE_HIDDEN, false);
							showButton();
						} else {
							btnNavigate.show();
						}
						// Clicking the collapsed sheet expands it. The listener is set again on
						// each collapse.
						mBottomSheet.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								setBottomsheetState(STATE_EXPANDED, false);
							}
						});
						btnFavorite.setVisibility(View.INVISIBLE);
						hideButtons();
						break;
					}
					// Dragging starts while the details are scrolled down, so the sheet is forced
					// back to expanded instead of closing.
					case BottomSheetBehavior.STATE_DRAGGING: {
						//keeps the sheet expanded while the details are scrolled
						if (svCarwashDetails.getScrollY() != 0)
							setBottomsheetState(STATE_EXPANDED, false);
						break;
					}
					case BottomSheetBehavior.STATE_SETTLING:
						break;


				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				CoordinatorLayout.LayoutParams oCWCLayoutParams = (CoordinatorLayout.LayoutParams) btnNavigate.getLayoutParams();
				if (slideOffset < 0.5)
					oCWCLayoutParams.anchorGravity = Gravity.TOP | Gravity.END;
				else
					oCWCLayoutParams.anchorGravity = Gravity.BOTTOM | Gravity.END;

				if (mIncludedFramelayoutDetails.getVisibility() == View.VISIBLE
						)
					if ((slideOffset > 0.8) || (slideOffset < 0.2))
						btnNavigate.show();
					else
						btnNavigate.hide();
			}
		});
	}

	/**
	 * The result is truncated toward zero: 85 dp at density 2.625 gives 223.125, returned as 223.
	 */
	private int convertDpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mWashApp.getResources().getDisplayMetrics());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Boolean filterVisibile = (mIncludedFramelayoutFilter.getVisibility() == View.VISIBLE);
		Boolean isFavActivated = mFilterSwitchIsFavorite.getIsActivated();
		Boolean isOpenActivated = mFilterSwitchIsOpen.getIsActivated();
		int iProgressTyreWidth = mFilterSeekBarTyreWidth.getValue();
		int iProgressCarHeight = mFilterSeekBarCarHeight.getValue();
		int iProgressCarWidth = mFilterSeekBarCarWidth.getValue();

		((ViewGroup) mIncludedFramelayoutFilter.getParent()).removeView(mIncludedFramelayoutFilter);
		mBottomSheet.addView(View.inflate(mContext, R.layout.carwash_filter, null));
		mIncludedFramelayoutFilter = (FrameLayout) mBottomSheet.findViewById(R.id.includedFramelayoutFilter);
		// A filter that was closed comes back INVISIBLE rather than GONE.
		mIncludedFramelayoutFilter.setVisibility(filterVisibile ? View.VISIBLE : View.INVISIBLE);
		// Passing false keeps initFilterWidgets from resetting the switches. The saved values are
		// restored below, and the restored values then go out through the widgets' subjects.
		initFilterWidgets(getView(), false);
		mBottomSheet.requestLayout();
		mBottomSheet.invalidate();

		mFilterSwitchIsFavorite.setIsActivated(isFavActivated);

		mFilterSwitchIsOpen.setIsActivated(isOpenActivated);

		mFilterSeekBarTyreWidth.setValue(iProgressTyreWidth);
		mFilterSeekBarCarHeight.setValue(iProgressCarHeight);
		mFilterSeekBarCarWidth.setValue(iProgressCarWidth);

	}

	/**
	 * With a delay, the change is posted to the sheet's queue and applies after pending layout.
	 * Otherwise it takes effect at once.
	 */
	private void setBottomsheetState(int state, Boolean withDelay) {
		if (withDelay) {
			final int finalState = state;
			mBottomSheet.post(new Runnable() {
				@Override
				public void run() {
					mBottomSheetBehavior.setState(finalState);
				}
			});
		} else
			mBottomSheetBehavior.setState(state);
	}

	/**
	 * Binds the filter widgets from the given root and sets their ranges: tyre width 50 to 600,
	 * car height 100 to 500, car width 100 to 400. Each label follows its seek bar, for example
	 * 205 shows as "205mm". It ends by rebuilding the filter view model.
	 */
	private void initFilterWidgets(View oRootView, Boolean activateSwitches) {
		addTopMarginToViewInLandscape(mBottomSheet, 10);

		mFilterSeekBarTyreWidth = (FilterSeekBar) oRootView.findViewById(R.id.seekBarTyreWidth);
		mFilterSeekBarCarHeight = (FilterSeekBar) oRootView.findViewById(R.id.seekBarCarHeight);
		mFilterSeekBarCarWidth = (FilterSeekBar) oRootView.findViewById(R.id.seekBarCarWidth);
		mFilterSwitchIsFavorite = (FilterSwitchCompatView) oRootView.findViewById(R.id.switchIsFavorite);
		mFilterSwitchIsOpen = (FilterSwitchCompatView) oRootView.findViewById(R.id.switchIsOpen);

		mSeekBarTyreWidthValue = (TextView) oRootView.findViewById((R.id.seekBarTyreWidthValue));
		mSeekBarCarHeightValue = (TextView) oRootView.findViewById((R.id.seekBarCarHeightValue));
		mSeekBarCarWidthValue = (TextView) oRootView.findViewById((R.id.seekBarCarWidthValue));

		mFilterSeekBarTyreWidth.initialize("filterTyreWidth", 50, 600);
		mFilterSeekBarCarHeight.initialize("filterCarHeight", 100, 500);
		mFilterSeekBarCarWidth.initialize("filterCarWidth", 100, 400);

		// Only the first build resets the switches; a rebuild after a configuration change keeps
		// them.
		if (activateSwitches) {
			mFilterSwitchIsFavorite.setIsActivated(false);

			mFilterSwitchIsOpen.setIsActivated(false);
		}

		mFilterSeekBarTyreWidth.getBehaviorSubject().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(iValue -> mSeekBarTyreWidthValue.setText(iValue + "mm"));
		mFilterSeekBarCarHeight.getBehaviorSubject().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(iValue -> mSeekBarCarHeightValue.setText(iValue + "cm"));
		mFilterSeekBarCarWidth.getBehaviorSubject().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(iValue -> mSeekBarCarWidthValue.setText(iValue + "cm"));

		createAndSubscribeToFilter();

	}

	/**
	 * Requires the view's layout params to be MarginLayoutParams. The value is assigned directly
	 * as the top margin only in landscape with the filter showing, and 0 otherwise. No layout
	 * request is made, so callers request one.
	 */
	private void addTopMarginToViewInLandscape(View oView, int iDp) {
		if (oView != null)
			if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mIncludedFramelayoutFilter.getVisibility() == View.VISIBLE)) {
				((ViewGroup.MarginLayoutParams) oView.getLayoutParams()).topMargin = iDp;
			} else {
				((ViewGroup.MarginLayoutParams) oView.getLayoutParams()).topMargin = 0;
			}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem oMenuLogout = menu.findItem(R.id.logout);
		oMenuLogout.setVisible(false);
	}

	/**
	 * Login is attempted only when a credential string is stored. The result stream stays
	 * subscribed until the fragment is destroyed, and mLoginViewModel drops its request in onPause.
	 */
	private void startAccountValidation() {
		UserSettings oUserSettings = mWashApp.getUserSettings();
		if (!oUserSettings.getCredentialString().isEmpty()) {
			mLoginViewModel = new LoginViewModel(this, false);
			mLoginViewModel.login(oUserSettings.getUsername(), oUserSettings.getUserPassword());
			mLoginViewModel.getLoginResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe(accountValidation -> handleAccountValidation(accountValidation));
		}
	}

	/**
	 * Only return code 0 acts, by resetting the app data. Any other code is ignored.
	 */
	private void handleAccountValidation(Integer iAuthReturnCode) {
		if (iAuthReturnCode == 0) {
			mWashApp.resetAppData((RxAppCompatActivity) getActivity());
		}
	}

	/**
	 * The stored code defaults to -1 when absent. If none is stored and a username exists, the
	 * user settings are cleared and true is returned. The fixed code is then always written, so on
	 * the next launch the stored value is no longer -1 and this returns false.
	 */
	public boolean checkIfUpdated() {
		Boolean updated = false;
		SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		int storedVErsionCode = oPrefs.getInt("VERSION_CODE", -1);
		Log.v("test", String.valueOf(storedVErsionCode));
		if (storedVErsionCode == -1 && !mWashApp.getUserSettings().getUsername().isEmpty()) {
			updated = true;
			mWashApp.getUserSettings().clear();
		}
		oPrefs.edit().putInt("VERSION_CODE", 224001).apply();
		return updated;
	}

}

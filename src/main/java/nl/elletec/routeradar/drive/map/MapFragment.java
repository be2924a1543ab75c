/*
 * Shows the map with traffic reports and a draggable bottom sheet, and drives both route planning
 * (start and destination fields, route calculation, choosing among up to three alternatives) and
 * the in-car navigation display. Lifecycle callbacks restore saved state and wire the views;
 * onResume registers observers on the shared route content, navigation session and drive
 * prediction model, which on each event recompute startMode and then navState and redraw through
 * applyNavState. Map moves, zooms and rotations post a debounced report refresh on a Handler, and
 * fetched reports and merged predictions flow back onto the map view. onPause undoes the
 * registrations made in onResume.
 */
package nl.elletec.routeradar.drive.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.NoOpFetchObserver;
import com.zaltaro.model.operation.Operation;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.LocationTracker;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.map.LocationFix;
import nl.elletec.routeradar.__legacy__.map.LocationListener2;
import nl.elletec.routeradar.__legacy__.map.MapViewListener;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;
import nl.elletec.routeradar.__legacy__.navigation.NavigationSession;
import nl.elletec.routeradar.__legacy__.navigation.RouteContent;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictModel;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePrediction;
import nl.elletec.routeradar.__legacy__.net.reports.MapReportCollection;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportTextFormatter;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.Command;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.controls.views.DriveReportViewHolder;
import nl.elletec.routeradar.controls.views.LocationSearchView;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.ui.RushhourFragment;
import nl.elletec.routeradar.ui.SearchFragment;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.api.geojson.LineString;
import nl.elletec.routeradar.font.FontLoader;

/**
 * Acts at once as report fetch observer, map gesture and movement listener, location listener and
 * preference listener, so the map, location source and report collection all call back into this
 * one instance.
 */
public class MapFragment extends BaseFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener, AutoFetchable.FetchObserver, RouteradarBaseMapView.ReportGestureListener, LocationListener2, MapViewListener, AnalyticsScreen {
	
	/**
	 * Shared page view that getAnalyticsScreen returns while navState is LocationsInvalid; every
	 * other state builds a new PageView on each call.
	 */
	public static final PageView mapAnalytics = PageView.createHome("kaart");


	//
	// Keys
	private static final String KEY_LKL = "LKL"; // lastKnownLocation
	
	private static final String KEY_LKZ = "LKZ"; // lastKnownZoom
	
	private static final String KEY_BSS = "BSS"; // sheetState

	private static final String KEY_BPH = "PH"; // sheetPeekHeight

	/**
	 * Bundle key holding true when displayMode is MODE_3D; onCreate reads a missing value as true,
	 * so 3D is the default.
	 */
	private static final String KEY_NMM3 = "NMM3";
	
	/**
	 * Bundle key holding true when etaMode is EstimatedTimeOfArrival; onCreate reads a missing
	 * value as true.
	 */
	private static final String KEY_DTME = "DTME";


	//
	// UI
	protected SKMapSurfaceView mapSurfaceView;

	/**
	 * Gets bottom padding equal to the default peek height while idle and zero while navigating,
	 * set in updateBottomSheetVisibility.
	 */
	protected View mapContainer;
	
	protected RouteradarBaseMapView mapView;

	/**
	 * Dims the map while the sheet is expanded or its peek height is above the default; tapping it
	 * collapses the sheet and restores the default peek height.
	 */
	protected View disabledOverlay;
	
	protected View gradientTop;
	
	protected View gradientBottom;
	
	protected NestedScrollView bottomSheetScrollView;
	
	protected View bottomSheetView;
	
	protected BottomSheetBehavior bottomSheet;

	/**
	 * Only STATE_EXPANDED and STATE_COLLAPSED are written here by the sheet callback, so dragging
	 * or settling never ends up saved or reapplied in onMapReady.
	 */
	protected int sheetState;

	/**
	 * Five times the default on a fresh start, so the sheet opens raised with the overlay shown;
	 * reset to the default once the sheet slides fully down or the overlay is tapped.
	 */
	protected int peekHeight;

	private Handler uiHandler = new Handler();

	//
	// Route search UI
	private LocationSearchView startLocationItem;
	
	private LocationSearchView destinationLocationItem;
	
	private AppCompatButton routeActionButton;
	
	/**
	 * Wrapper shown only in RoutesCalculated; alternativesContainer inside it holds the route
	 * items whose child index maps to the route list index.
	 */
	private View alternativesItem;
	
	private LinearLayout alternativesContainer;
	
	private AppCompatTextView routeNotificationText;
	
	private View route1Item;
	
	private View route2Item;
	
	private View routeAlternative3Item;

	//
	// Navigation UI
	private View headerItem;
	
	private AppCompatTextView headerTitle;
	
	private AppCompatButton headerStopButton;
	

	
	private View instructionItem;
	
	private ImageView adviceImage;
	
	private TextView adviceSummaryText;
	
	private TextView adviceDetailText;

	private View infoView;
	
	private TextView distanceText;
	
	private TextView distanceUnitText;
	
	private TextView speedText;
	
	private TextView speedLimitText;
	
	private TextView speedUnitText;
	
	private RelativeLayout etaLayout;
	
	private TextView etaHoursText;
	
	private TextView etaColonText;
	
	private TextView etaMinutesText;
	
	private TextView etaUnitText;
	
	/**
	 * The active and inactive bullet pairs mark which time mode is shown; setEtaMode shows exactly
	 * one active and one inactive bullet per mode.
	 */
	private ImageView leftActiveBullet;
	
	private ImageView rightActiveBullet;
	
	private ImageView rightInactiveBullet;
	
	private ImageView leftInactiveBullet;
	
	private AppCompatButton observationButton;
	
	private AppCompatButton mapModeButton;
	
	/**
	 * Binds the best drive prediction from findBestPrediction into the prediction item and
	 * switches its colours with the theme.
	 */
	private DriveReportViewHolder predictionController;

	private View betterRouteItem;


	//
	// Location
	private LocationFix locationSource;
	
	/**
	 * Set from the latest permission result; while true, requestLocationPermission(false) returns
	 * false without prompting, and only user-triggered requests ask again.
	 */
	private boolean locationPermissionDenied;
	
	/**
	 * Saved under KEY_LKL; the first transition from null to a fix triggers centering in
	 * onLocationUpdate.
	 */
	private Location lastLocation;
	
	/**
	 * Zoom used by centerOnLocation; 13 when nothing was saved. It is not updated from map zoom
	 * gestures, only restored from the saved surface zoom.
	 */
	private float lastZoom;


	//
	// Navigation
	public enum NavState {
		/**
		 * No start or destination set; only the destination field is shown, emptied.
		 */
		LocationsInvalid,
		/**
		 * Locations are set but route content is outdated, so the action button offers route
		 * calculation.
		 */
		LocationsValid,
		CalculatingRoutes,
		RoutesCalculated,
		ErrorCalculatingRoutes,
		/**
		 * Takes priority over every other state in computeNavState.
		 */
		Navigating
	}

	/**
	 * Which of start and destination the route content holds, as derived by computeStartMode; the
	 * action button uses it to decide how to start navigation.
	 */
	public enum StartMode {
		None,
		ExplicitStart,
		ExplicitDestination,
		ExplicitStartAndDestination
	}
	
	/**
	 * Chooses whether the time field shows clock time of arrival or the remaining duration;
	 * toggled by tapping the time layout.
	 */
	private enum EtaMode {
		EstimatedTimeOfArrival,
		RouteDuration
	}

	private StartMode startMode = StartMode.None;
	
	/**
	 * Starts as LocationsInvalid and is only replaced by updateNavState, which also logs analytics
	 * screens on certain transitions.
	 */
	private NavState navState = NavState.LocationsInvalid;


	//
	// Data
	private MapReportCollection reportCollection;
	
	private Drawable dayBackground;
	
	private Drawable nightBackground;
	
	private ColorStateList dayButtonColor;
	
	private ColorStateList nightButtonColor;
	
	private int dayTextColor;
	
	private int nightTextColor;
	
	private Drawable dayBulletDrawable;
	
	private Drawable nightBulletDrawable;
	
	private Drawable dayGradientTop;
	
	private Drawable nightGradientTop;
	
	private Drawable dayGradientBottom;
	
	private Drawable nightGradientBottom;

	private float currentSpeed;
	
	/**
	 * Positive infinity stands for no known limit, so the test currentSpeed - 5 > speedLimit in
	 * updateSpeedColor is never true.
	 */
	private float speedLimit = Float.POSITIVE_INFINITY;
	
	/**
	 * Remaining seconds to destination; stays null until a navigation update reports less than ten
	 * hours, and null shows the unknown-time text.
	 */
	private Integer etaSeconds;
	
	private EtaMode etaMode;
	
	/**
	 * Display mode chosen for navigation; the idle map is forced to 2D without touching this
	 * field, and it is reapplied when navigation resumes.
	 */
	private SKMapSettings.SKMapDisplayMode displayMode = SKMapSettings.SKMapDisplayMode.MODE_3D;
	
	/**
	 * Route shown or navigated: set by the route item listener and updateRouteAlternatives,
	 * cleared by stopNavigation, and passed to the navigation session by startNavigationWithRoute.
	 */
	private SKRouteInfo selectedRoute;

	//
	// Report refresh task
	private Handler handler;
	
	/**
	 * Runs refreshReports; scheduleRefresh posts it with a delay and onPause removes any pending
	 * copy.
	 */
	private Runnable refreshTask;

	//
	// Startup
	public static MapFragment newInstance() {
		return new MapFragment();
	}
	
	/**
	 * Passed as the report query timestamp in refreshReports and scheduleRefresh; null here, so
	 * subclasses can override it to query another moment.
	 */
	protected Date getTimestamp() {
		return null; // no timestamp by default
	}

	/**
	 * Needs the fragment to be attached, since it casts the activity's application; the same
	 * filter limits both map reports and the predictions in findBestPrediction.
	 */
	protected Report.ReportTypeSet getReportFilter() {
		Activity activity = getActivity();
		RouteradarApplication application = (RouteradarApplication) activity.getApplication();
		return application.getReportSet();
	}
	
	/**
	 * Skipped before onCreateView has set mapView.
	 */
	protected void applyReportFilter() {
		if(this.mapView != null) {
			// set global filter on map view
			this.mapView.setReportTypeFilter(this.getReportFilter());
		}
	}
	
	/**
	 * Called from onLocationUpdate when the first fix arrives; during navigation the map is left
	 * to the navigation session.
	 */
	protected void startLocationUpdates() {
		if(!MainApplication.getNavigationSession().isNavigating()) {
			// center on location if not navigating
			centerOnLocation();
		}
	}

	/**
	 * A saved bundle restores location, zoom, sheet state, peek height, display mode and time
	 * mode; a fresh start takes the session's last location and a raised sheet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset on every create so an automatic permission prompt may appear again for a new
		// fragment instance.
		this.locationPermissionDenied = false;
		
		this.handler = new Handler();
		// Created here so scheduleRefresh and onPause can post and cancel the same Runnable
		// instance.
		this.refreshTask = new Runnable() {
			@Override
			public void run() {
				refreshReports();
			}
		};

		if(savedInstanceState != null) {
			// Restore internal state
			this.lastLocation = savedInstanceState.getParcelable(KEY_LKL);
			// Defaults to zoom 13 when no zoom was saved, for instance if mapSurfaceView was still
			// null at save time.
			this.lastZoom = savedInstanceState.getFloat(KEY_LKZ, 13f);
			this.sheetState = savedInstanceState.getInt(KEY_BSS, BottomSheetBehavior.STATE_COLLAPSED);
			// A restored peek height defaults to the plain dimension, unlike the fresh start
			// below, which multiplies it by five.
			this.peekHeight = savedInstanceState.getInt(KEY_BPH, getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height));
			this.displayMode = savedInstanceState.getBoolean(KEY_NMM3, true) ? SKMapSettings.SKMapDisplayMode.MODE_3D : SKMapSettings.SKMapDisplayMode.MODE_2D;
			this.etaMode = savedInstanceState.getBoolean(KEY_DTME, true) ? EtaMode.EstimatedTimeOfArrival : EtaMode.RouteDuration;
		} else {
			// Start from the last known location
			this.lastLocation = RouteradarApplication.sessionState.getLastLocation();
			this.lastZoom = 13f;
			this.sheetState = BottomSheetBehavior.STATE_COLLAPSED;
			// With a 64 px dimension the peek becomes 320 px; because that exceeds 64 px,
			// onCreateView shows the dimming overlay at startup.
			this.peekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height) * 5;
			this.displayMode = SKMapSettings.SKMapDisplayMode.MODE_3D;
			this.etaMode = EtaMode.EstimatedTimeOfArrival;
		}

		// Load color resources
		loadColors();
	}
	
	/**
	 * Inflates the layout and wires every view and listener; centering here happens only when not
	 * navigating, otherwise onMapReady hands the map to the navigation session.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.app_v4_fragment_main_page_map, parent, false);

		FontLoader.loadTypeface(view.getContext().getApplicationContext(), "font/rtl_graphiktt_medium.ttf");
		
		Typeface semiboldTypeface = FontLoader.loadTypeface(view.getContext().getApplicationContext(),
			"font/rtl_graphiktt_semibold.ttf");

		//
		// Map container
		this.mapContainer = view.findViewById(R.id.map_view_container);
		// The map view reports movement to this fragment through onMapMoved, onMapZoomed and
		// onMapRotated, and report taps through onReportSelected.
		this.mapView = view.findViewById(R.id.map_view);
		this.mapView.setMapListener(this);
		this.mapView.setOnReportGestureListener(this);

		if(!MainApplication.getNavigationSession().isNavigating()) {
			// center on last known/stored location
			if(this.hasLocation()) {
				this.centerOnLocation();
			}

			// ensure we at least see something from tile server
			else {
				// Without any known location, fitting the tile server bounding box keeps the map
				// from opening on an empty area.
				this.mapView.fitToBoundingBox(RouteradarApi.getInstance().config.getTileServerBoundingBox());
			}
		}
		// Traffic overlay is off while navigation is active and flow-only otherwise; onResume and
		// onSharedPreferenceChanged apply the same rule.
		this.mapView.getMapSettings().setTrafficMode(RouteradarApplication.isNavigationActive() ? 
			SKMapSettings.SKTrafficMode.DISABLED : SKMapSettings.SKTrafficMode.FLOW_ONLY);
		
		this.disabledOverlay = view.findViewById(R.id.disabled_overlay);
		final float alpha;
		final int paddingTop;
		
		// Disabled overlay
		TypedValue value = new TypedValue();
		// Reads a float dimension resource; alpha is the overlay's opacity at full expansion and
		// is scaled by slideOffset in onSlide.
		getResources().getValue(R.dimen.bottom_sheet_padding_top_alpha, value, true);
		alpha = value.getFloat();
		// Top padding applied to the sheet at full expansion and scaled linearly while sliding.
		paddingTop = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_padding_top);

		this.bottomSheetView = view.findViewById(R.id.bottomSheet);
		this.bottomSheet = BottomSheetBehavior.from(this.bottomSheetView);
		this.bottomSheet.setState(this.sheetState);
		this.bottomSheet.setPeekHeight(this.peekHeight);

		// Mirrors the callback below so a restored expanded sheet or raised peek starts with the
		// overlay already dimming the map.
		if(this.sheetState == BottomSheetBehavior.STATE_EXPANDED ||
			this.peekHeight > getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)) {
			this.disabledOverlay.setVisibility(View.VISIBLE);
			this.disabledOverlay.setAlpha(alpha);
		} else {
			this.disabledOverlay.setVisibility(View.GONE);
			this.disabledOverlay.setAlpha(0f);
		}
		
		if(this.sheetState == BottomSheetBehavior.STATE_EXPANDED) {
			this.bottomSheetView.setPadding(0, paddingTop, 0, 0);
		} else {
			this.bottomSheetView.setPadding(0, 0, 0, 0);
		}

		this.bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			
			@Override
			public void onStateChanged(View sheetView, int newState) {
				// Dragging makes the overlay visible first; its alpha then follows onSlide.
				if(newState == BottomSheetBehavior.STATE_DRAGGING) {
					//show overlay before sliding up
					disabledOverlay.setVisibility(View.VISIBLE);
				} else if(newState == BottomSheetBehavior.STATE_EXPANDED) {
					// Only settled expanded and collapsed states are stored, so
					// onSaveInstanceState and onMapReady never see a transient drag state from
					// here.
					sheetState = newState;
					
					disabledOverlay.setVisibility(View.VISIBLE);
					disabledOverlay.setAlpha(alpha);
		
					bottomSheetView.setPadding(0, paddingTop, 0, 0);

				} else if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
					sheetState = newState;
					
					// A collapse with a peek still above the default keeps the map dimmed; at the
					// default peek the overlay is hidden and fully transparent.
					if(peekHeight > getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)) {
						disabledOverlay.setVisibility(View.VISIBLE);
						disabledOverlay.setAlpha(alpha);
					} else {
						disabledOverlay.setVisibility(View.GONE);
						disabledOverlay.setAlpha(0f);
					}
					
					bottomSheetView.setPadding(0, 0, 0, 0);

					// scroll the sheet content back to the top
					if(bottomSheetScrollView == null) {
						// Looked up lazily on the first collapse and cached; the null check keeps
						// collapsing harmless if the view is absent.
						bottomSheetScrollView = bottomSheetView.findViewById(R.id.bottomSheetScrollView);
					}

					if(bottomSheetScrollView != null) {
						bottomSheetScrollView.scrollTo(0, 0);
					}
				}
			}

			@Override
			public void onSlide(View sheetView, float slideOffset) {
				// slideOffset is 0 at the collapsed position and 1 fully expanded, so anything
				// below 1e-05 means the sheet reached the bottom and the raised peek is dropped to
				// the default.
				if(slideOffset < 1e-05f) {
					// fully collapsed: fall back to the default peek height
					peekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height);
					bottomSheet.setPeekHeight(peekHeight);
				}
				
				// With alpha 0.6 and the sheet half open (offset 0.5) the overlay alpha is 0.3.
				view.findViewById(R.id.disabled_overlay).setAlpha(alpha * slideOffset);
				
				// With a 24 px top padding and offset 0.5 the padding becomes 12 px, reaching the
				// full 24 px only when expanded.
				bottomSheetView.setPadding(0, Math.round((float) paddingTop * slideOffset), 0, 0);
			}
		});
		
		// Tapping the dimmed area collapses the sheet to the default peek and hides the overlay at
		// once, without waiting for the state callback.
		this.disabledOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				peekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height);
				bottomSheet.setPeekHeight(peekHeight);
				bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
				
				disabledOverlay.setVisibility(View.GONE);
			}
		});
		
		// UI
		this.gradientTop = view.findViewById(R.id.map_gradient_top);
		this.gradientBottom = view.findViewById(R.id.map_gradient_bottom);
		
		//
		// Start and destination search fields
		this.startLocationItem = new LocationSearchView(view.findViewById(R.id.navigate_start_location_item));
		// updateSearchItems later shows or hides it by navState.
		this.startLocationItem.setRootVisibility(View.GONE); // default until we know
		this.startLocationItem.setActionIcon(R.drawable.app_v4_ic_routeradar);
		this.startLocationItem.setLabelText(R.string.navigate_start_location_label);
		this.startLocationItem.setHintText(R.string.navigate_current_location_hint);
		this.startLocationItem.setEntryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Route content is invalidated before the search screen opens; the event carries
				// this item's id, label, hint and an analytics name so the search fragment can
				// fill this field.
				MainApplication.getRouteContent().invalidate(true);
				EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_ONE_BOX_SEARCH_FRAGMENT,
					SearchFragment.createArguments(
						R.id.navigate_start_location_item,
						R.string.navigate_start_location_label,
						R.string.navigate_current_location_hint,
						"kaart.zoeken.van")));
			}
		});
		this.startLocationItem.addEntryWatcher(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the field text clears the start location in the route content;
				// non-empty text is left to the search flow.
				if(s.length() == 0) {
					MainApplication.getRouteContent().setStart(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// ignore
			}
			@Override
			public void afterTextChanged(Editable s) {
				// ignore
			}
		});
		this.destinationLocationItem = new LocationSearchView(view.findViewById(R.id.navigate_destination_location_item));
		this.destinationLocationItem.setActionIcon(R.drawable.app_v4_ic_routeradar);
		this.destinationLocationItem.setLabelText(R.string.navigate_destination_location_label);
		this.destinationLocationItem.setHintText(R.string.navigate_destination_location_hint);
		this.destinationLocationItem.setEntryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainApplication.getRouteContent().invalidate(true);
				EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_ONE_BOX_SEARCH_FRAGMENT,
					SearchFragment.createArguments(
						R.id.navigate_destination_location_item,
						R.string.navigate_destination_location_label,
						R.string.navigate_destination_location_hint,
						"kaart.zoeken.naar")));
			}
		});
		this.destinationLocationItem.addEntryWatcher(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the destination text clears the end location in the route content.
				if(s.length() == 0) {
					MainApplication.getRouteContent().setEnd(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// ignore
			}
			@Override
			public void afterTextChanged(Editable s) {
				// ignore
			}
		});
		this.destinationLocationItem.setActionListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The destination item's action icon swaps start and destination;
				// updateSearchItems gives it the swap icon while locations are set.
				MainApplication.getRouteContent().swapLocations();
			}
		});
		
		//
		// Route
		// setup static parts like button
		this.routeActionButton = view.findViewById(R.id.navigate_route_action_button);
		this.routeActionButton.setTypeface(semiboldTypeface);
		this.routeActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only two states act here; updateActionButton hides the button in every other
				// state except CalculatingRoutes, where it is disabled.
				switch(navState) {
					case LocationsValid:
						// -> "Calculate Routes"
						calculateRoutes();
						break;
					case RoutesCalculated:
						// -> "Start Navigation"
						switch(startMode) {
							// A start without a destination cannot be navigated, so only an alert
							// is shown.
							case ExplicitStart:
								// -> alert: please set destination location
								new AlertDialog.Builder(getContext())
									.setTitle(R.string.map_alert_startsetwithoutdestination_title)
									.setMessage(R.string.map_alert_startsetwithoutdestination_message)
									.setPositiveButton(R.string.map_alert_startsetwithoutdestination_ok, null)
									.create()
									.show();
								break;
							case ExplicitDestination:
								// -> start navigation with route
								startNavigationWithRoute();
								break;
							// On confirmation the start is cleared and routes are recalculated;
							// the user then taps again with startMode ExplicitDestination.
							case ExplicitStartAndDestination:
								// -> alert: start location will be ignored - continue navigation ? Yes -> remove start location
								new AlertDialog.Builder(getContext())
									.setTitle(R.string.map_alert_startanddestinationset_title)
									.setMessage(R.string.map_alert_startanddestinationset_message)
									.setNegativeButton(R.string.map_alert_startanddestinationset_cancel, null)
									.setPositiveButton(R.string.map_alert_startanddestinationset_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MainApplication.getRouteContent().setStart(null);
											calculateRoutes();
										}
									})
									.create()
									.show();
								break;
						}
						break;
				}
			}
		});
		
		this.alternativesItem = view.findViewById(R.id.navigate_route_alternatives_item);
		this.alternativesContainer = view.findViewById(R.id.navigate_route_alternatives);
				
		// The route items are cast to LinearLayout but stored as View; their order inside
		// alternativesContainer decides which route each one selects.
		this.route1Item = (LinearLayout) view.findViewById(R.id.navigate_route_alternative_1);
		this.route1Item.setOnClickListener(this.routeSelectedListener);
		
		this.route2Item = (LinearLayout) view.findViewById(R.id.navigate_route_alternative_2);
		this.route2Item.setOnClickListener(this.routeSelectedListener);
		
		this.routeAlternative3Item = (LinearLayout) view.findViewById(R.id.navigate_route_alternative_3);
		this.routeAlternative3Item.setOnClickListener(this.routeSelectedListener);
		
		this.routeNotificationText = view.findViewById(R.id.navigate_route_notification);
		this.routeNotificationText.setTypeface(semiboldTypeface);
		
		//
		// Navigate header
		this.headerItem = view.findViewById(R.id.navigate_header_item);
		
		this.headerTitle = view.findViewById(R.id.navigate_header_title);
		this.headerTitle.setTypeface(semiboldTypeface);
		
		this.headerStopButton = view.findViewById(R.id.navigate_header_stop);
		this.headerStopButton.setTypeface(semiboldTypeface);
		this.headerStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopNavigation();
			}
		});
		
		//
		// Observer controller
		this.predictionController = new DriveReportViewHolder(view.findViewById(R.id.navigate_route_prediction_item),
			new ReportTextFormatter(getContext()));

		this.infoView = view.findViewById(R.id.navigate_info);
		this.speedText = view.findViewById(R.id.driveSpeedTextView);
		this.speedUnitText = view.findViewById(R.id.driveSpeedUnitTextView);
		this.distanceText = view.findViewById(R.id.driveDistanceTextView);
		this.distanceUnitText = view.findViewById(R.id.driveDistanceUnitTextView);
		this.etaLayout = view.findViewById(R.id.driveETALayout);
		this.etaHoursText = view.findViewById(R.id.driveETAHoursTextView);
		this.etaColonText = view.findViewById(R.id.driveETAColon1TextView);
		this.etaMinutesText = view.findViewById(R.id.driveETAMinutesTextView);
		this.etaUnitText = view.findViewById(R.id.driveETAUnitTextView);
		this.leftActiveBullet = view.findViewById(R.id.driveLeftActiveBulletImageView);
		this.rightActiveBullet = view.findViewById(R.id.driveRightActiveBulletImageView);
		this.rightInactiveBullet = view.findViewById(R.id.driveRightInactiveBulletImageView);
		this.leftInactiveBullet = view.findViewById(R.id.driveLeftInactiveBulletImageView);

		// tapping the time toggles between arrival time and remaining duration
		RelativeLayout etaButton = view.findViewById(R.id.driveTimeLayout);
		etaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEtaMode(null);
				updateEta();
			}
		});
		
		this.instructionItem = view.findViewById(R.id.navigate_route_instruction_item);
		this.adviceImage = view.findViewById(R.id.driveAdviceImageView);
		this.adviceSummaryText = view.findViewById(R.id.driveAdviceSummaryTextView);
		this.adviceDetailText = view.findViewById(R.id.driveAdviceDetailTextView);
		
		this.betterRouteItem = view.findViewById(R.id.navigate_better_route_item);
		this.betterRouteItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show dialog with directions
				EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_BETTER_ROUTE_DIALOG));
			}
		});
		
		this.mapModeButton = view.findViewById(R.id.driveMapModeButton);
		this.mapModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggleDisplayMode returns the new mode, which is stored so it survives
				// onSaveInstanceState and is reapplied whenever navigation is shown.
				displayMode = mapView.getMapSettings().toggleDisplayMode();
				updateMapModeButton();
			}
		});
		
		this.observationButton = view.findViewById(R.id.driveObservationButton);
		this.observationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundle carries mode 0, the current road type when the prediction model knows
				// one, and whether the map shows the day theme.
				Bundle bundle = new Bundle();
				// observation mode:
				bundle.putInt("mode", 0); // observation
				
				// add road type for predictions:
				String roadType = MainApplication.getDrivePredictModel().getRoadType();
				if(roadType != null) {
					bundle.putString("road-type", roadType);
				}
				// add color scheme too:
				String currentThemeSetting = mapView.getCurrentThemeSetting();
				// A null theme setting counts as day, the same rule used in updateColorScheme and
				// updateSpeedColors.
				boolean isDay = (currentThemeSetting == null) ||
					currentThemeSetting.equals("day");
				
				bundle.putBoolean("day-color-scheme", isDay);
				
				EventBus.getInstance().post(new AppEvent(AppEvent.EventType.START_OBSERVATION_ACTIVITY, bundle));
			}
		});
		
		// done
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//
		// add drive fragment to the container
		FragmentManager fm = this.getChildFragmentManager();
		RushhourFragment fragment = RushhourFragment.newInstance();

		fm.beginTransaction()
			.add(R.id.bottomSheet, fragment)
			.commit();
	}
	
	@Override
	public void onMapReady(SKMapViewHolder holder) {
		//
		// SDK map view holder is ready to serve:
		this.mapSurfaceView = holder.getMapSurfaceView();
		
		// apply last known sheet state
		this.bottomSheet.setState(this.sheetState);

		// prepare map
		if(MainApplication.getNavigationSession().isNavigating()) {
			MainApplication.getNavigationSession().restartNavigation(this.mapSurfaceView);

			this.mapView.restoreRouteHeading();
		} else {
			this.centerOnLocation();
		}
		
		// apply colors
		this.updateColorScheme();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The location source must exist before onResume starts it and onPause stops it.
		this.locationSource = new LocationTracker.MapLocationSource();
	}

	//
	// Resume/pause
	@Override
	public void onResume() {
		super.onResume();
		
		MainApplication.getRouteContent().addObserver(this.contentObserver);
		MainApplication.getNavigationSession().addObserver(locationObserver);
		MainApplication.getDrivePredictModel().addObserver(predictionObserver);
		
		onMapReady(MainApplication.getMapViewHolder());
		
		// Passing false suppresses the prompt after a denial; on a prompt the location source is
		// started later from onRequestPermissionsResult.
		if(this.requestLocationPermission(false)) {
			locationSource.start(this);
			
			EventBus.getInstance().post(new Command(Command.CommandType.SETUP_LOCATION_INTELLIGENCE_IF_NEEDED));
		}
		
		// Does nothing while no report collection is set, and onPause clears the collection, so
		// auto fetch only resumes once setReportCollection is called again.
		this.setAutoFetch(true);
		this.applyReportFilter();
		this.applyReports(this.reportCollection);
		
		PreferenceManager.getDefaultSharedPreferences(RouteradarApplication.context)
			.registerOnSharedPreferenceChangeListener(this);
		
		if(this.mapView != null) {
			mapView.onResume();
			
			this.mapView.getMapSettings().setTrafficMode(RouteradarApplication.isNavigationActive() ? 
				SKMapSettings.SKTrafficMode.DISABLED : SKMapSettings.SKTrafficMode.FLOW_ONLY);
		}

		this.refreshState();
		this.applyNavState();
	}
	
	@Override
	public void onPause() {
		MainApplication.getRouteContent().removeObserver(this.contentObserver);
		MainApplication.getNavigationSession().removeObserver(locationObserver);
		MainApplication.getDrivePredictModel().removeObserver(predictionObserver);

		this.locationSource.stop();
		this.handler.removeCallbacks(refreshTask);
		this.setAutoFetch(false);
		
		if(this.mapView != null) {
			mapView.onPause();
		}
		
		PreferenceManager.getDefaultSharedPreferences(RouteradarApplication.context)
			.unregisterOnSharedPreferenceChangeListener(this);
		
		this.setReportCollection(null);
		
		super.onPause();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Reacts to one preference key only, reapplying the traffic mode rule.
		if("bd48c1358d268149ef002edce2a5702b".equals(key) && this.mapView != null) {
			this.mapView.getMapSettings().setTrafficMode(RouteradarApplication.isNavigationActive() ? 
				SKMapSettings.SKTrafficMode.DISABLED : SKMapSettings.SKTrafficMode.FLOW_ONLY);
		}
	}
	
	//
	// Suspend state (for rotation and dormancy)
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(this.lastLocation != null) {
			outState.putParcelable(KEY_LKL, this.lastLocation);
		}
		if(this.mapSurfaceView != null) {
			outState.putFloat(KEY_LKZ, this.mapSurfaceView.getZoomLevel());
		}
		
		if(this.bottomSheet != null) {
			outState.putInt(KEY_BSS, this.bottomSheet.getState());
			outState.putInt(KEY_BPH, this.peekHeight);
		}
		
		outState.putBoolean(KEY_NMM3, this.displayMode == SKMapSettings.SKMapDisplayMode.MODE_3D);
		outState.putBoolean(KEY_DTME, this.etaMode == EtaMode.EstimatedTimeOfArrival);
	}
	
	//
	// Report refresh
	public void setReportCollection(MapReportCollection reportCollection) {
		if(this.reportCollection != null) {
			this.reportCollection.removeObserver(this);
		}
		
		this.reportCollection = reportCollection;
		
		if(this.reportCollection != null) {
			this.reportCollection.addObserver(this);
		}
	}
	
	protected void setAutoFetch(boolean enabled) {
		if(this.reportCollection == null) {
			return;
		}

		this.reportCollection.setIsAutoFetchEnabled(enabled);
	}

	/**
	 * Updates the query (timestamp, zoom truncated to an int, e.g. 13.7 becomes 13, and bounding
	 * box) before fetchIfNeeded; overlays are refreshed only when that returns true.
	 */
	public void refreshReports() {
		if(this.reportCollection == null || this.mapView == null) {
			return;
		}
		
		// update the query before fetching
		this.reportCollection.setTimestamp(this.getTimestamp());
		this.reportCollection.setZoomLevel((int) this.mapView.getZoomLevel());
		this.reportCollection.setBoundingBox(this.mapView.getBoundingBox());
		
		// fetch from service or local cache
		if(this.reportCollection.fetchIfNeeded()) {
			mapView.runWithoutRefresh( new Runnable() {
				@Override
				public void run() {
					mapView.refreshOverlays();
				}
			});
		}
	}
	
	/**
	 * With rescheduling, any pending refresh is cancelled first, so moves at 0, 400 and 900 ms
	 * with a 1000 ms delay end in a single refresh near 1900 ms; a delay of zero or less runs the
	 * refresh synchronously.
	 */
	private void scheduleRefresh(long delay, boolean rescheduling) {
		if(rescheduling) {
			this.handler.removeCallbacks(this.refreshTask);
		}
		
		if(delay > 0) {
			// update model immediately:
			if(this.mapView != null && this.reportCollection != null) {
				this.reportCollection.setTimestamp(this.getTimestamp());
				this.reportCollection.setZoomLevel((int) this.mapView.getZoomLevel());
				this.reportCollection.setBoundingBox(this.mapView.getBoundingBox());
			}
			
			this.handler.postDelayed(refreshTask, delay);
		} else {
			// run immediately:
			this.refreshTask.run();
		}
	}
	
	/**
	 * Only the road reports of the collection are handed to the map view.
	 */
	private void applyReports(MapReportCollection collection) {
		if(this.mapView != null && collection != null) {
			this.mapView.setReports(collection.getRoadReports());
		}
	}
	
	/**
	 * Called through predictionObserver after a successful prediction fetch; ignored while no
	 * report collection is set.
	 */
	protected void mergePredictions(List<DrivePrediction> predictions) {
		if(this.reportCollection == null) {
			return;
		}
		
		this.reportCollection.mergeDrivePredictions(predictions);
	}
	
	//
	// Map listener
	@Override
	public void onMapMoved() {
		// Move, zoom and rotation all share the same 1000 ms debounce.
		this.scheduleRefresh(1000, true);
	}
	
	@Override
	public void onMapZoomed() {
		this.scheduleRefresh(1000, true);
	}
	
	@Override
	public void onMapRotated(float bearing) {
		this.scheduleRefresh(1000, true);
	}
	
	//
	// Report fetcher
	@Override
	public void notifyFinished(AutoFetchable sender, Operation operation) {
		// Finished, failed, cancelled and changed events all repaint from the collection's current
		// contents, so a failed fetch still shows what the collection holds.
		if(sender instanceof MapReportCollection) {
			this.applyReports((MapReportCollection) sender);
		}
	}

	@Override
	public void notifyFailed(AutoFetchable sender, Operation operation, Throwable error) {
		if(sender instanceof MapReportCollection) {
			this.applyReports((MapReportCollection) sender);
		}
	}

	@Override
	public void notifyCancelled(AutoFetchable sender, Operation lastOperation) {
		if(sender instanceof MapReportCollection) {
			this.applyReports((MapReportCollection) sender);
		}
	}

	@Override
	public void notifyChanged(AutoFetchable sender) {
		if(sender instanceof MapReportCollection) {
			this.applyReports((MapReportCollection) sender);
		}
	}

	@Override
	public long getFetchEventMask() {
		return 541L;
	}

	/**
	 * Sub-operation, start and batch-update events need no map change and are ignored.
	 */
	@Override
	public void notifyStarted(AutoFetchable sender, Operation operation) {
	}

	@Override
	public void notifyStarted(AutoFetchable sender, Operation operation, Operation subOperation) {
	}

	@Override
	public void notifyFailed(AutoFetchable sender, Operation operation, Operation subOperation, Throwable error) {
	}

	@Override
	public void notifyBeginUpdates(AutoFetchable sender) {
	}

	@Override
	public void notifyFinished(AutoFetchable sender, Operation operation, Operation subOperation) {
	}

	@Override
	public void notifyEndUpdates(AutoFetchable sender) {
	}

	@Override
	public void notifyCancelled(AutoFetchable sender, Operation operation, Operation subOperation) {
	}
	
	//
	// Location updates
	@Override
	public void onLocationUpdate(Location location, LocationFix internalCause) {
		// The previous value is kept only to detect the first fix.
		Location prev = this.lastLocation;
		this.lastLocation = location;
		
		// Centering happens once, on the transition from no location to a location; later fixes do
		// not move the map.
		if(prev == null && this.hasLocation()) {
			this.startLocationUpdates();
		}
		
		if(mapView != null) {
			mapView.onRotateMap();
		}
		
		// m/s to km/h
		this.updateSpeed((float) (location.getSpeed() * 3.6D));
	}
	
	protected void centerMap(GeoPoint location, float zoom) {
		this.mapView.centerOn(location, zoom);
	}
	
	/**
	 * Silently does nothing without a known location.
	 */
	protected void centerOnLocation() {
		if(this.hasLocation()) {
			this.centerMap(new GeoPoint(this.lastLocation), this.lastZoom);
		}
	}
	
	protected boolean hasLocation() {
		return this.lastLocation != null;
	}
	
	@Override
	public boolean onReportSelected(Report report) {
		//
		// Fire start observer event
		Bundle extras = new Bundle();
		
		String json = RouteradarApi.getInstance().toJson(report);
		extras.putString("b5034a8e1d16de4370b2c1398f93e4f9", json);
		
		String referrerScreen = this.getAnalyticsScreen().getName();
		if(referrerScreen != null) {
			extras.putString("75841aa4762cdac5c27ce03d36442089", referrerScreen);
		}
		
		EventBus.getInstance().post(new AppEvent(AppEvent.EventType.START_REPORT_DETAILS_ACTIVITY, extras));
		
		return true;
	}
	
	//
	// Location permission
	public boolean requestLocationPermission(boolean userRequested) {
		// Returns true only when fine location is already granted; every prompting path returns
		// false and the answer arrives in onRequestPermissionsResult.
		if(this.locationPermissionDenied && !userRequested) {
			// never ask again (so we don't bring up every screen)
			return false;
		}
		
		Context context = this.getContext();
		int state = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		
		if(state != PackageManager.PERMISSION_GRANTED) {
			// if user has previously denied permission, suggest enabling this feature
			Activity activity = this.getActivity();
			// After an earlier denial an explanation dialog comes first and its OK button issues
			// the actual request.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
			
			if(showRationale) {
				// Display UI and wait for user interaction
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
				
				// interactive dialog
				builder.setTitle(R.string.location_permission_alert_title)
					.setMessage(R.string.location_permission_alert_message)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Request code 9000 is the one onRequestPermissionsResult accepts.
							MapFragment.this.requestPermissions(new String[] {
								Manifest.permission.ACCESS_FINE_LOCATION }, 9000);
						}
					});
				
				builder.create().show();
			} else {
				// Permission has not been granted yet, request it
				this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 9000);
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Received result for permission request
		if(requestCode != 9000 || grantResults.length <= 0) {
			return;
		}
		
		this.locationPermissionDenied = grantResults[0] == PackageManager.PERMISSION_DENIED;
		
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Location permission has been granted
			Context context = this.getContext();

			// The permission is checked again before starting the location source and location
			// intelligence setup.
			int state = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
			if(state == PackageManager.PERMISSION_GRANTED) {
				this.locationSource.start(this);

				EventBus.getInstance().post(new Command(Command.CommandType.SETUP_LOCATION_INTELLIGENCE_IF_NEEDED));
			}
		}
	}
	
	/**
	 * The button names the mode the user would switch to: in 2D it shows the 3D text and vice
	 * versa.
	 */
	protected void updateMapModeButton() {
		// the button offers the other mode
		switch(this.displayMode) {
			case MODE_2D:
				this.mapModeButton.setText(R.string.drive_map_mode_3D_button_text);
				break; 
			case MODE_3D:
				this.mapModeButton.setText(R.string.drive_map_mode_2D_button_text);
				break;
			default:
				return;
		}
	}
	
	/**
	 * Both locations give ExplicitStartAndDestination, then destination only, then start only,
	 * else None.
	 */
	protected StartMode computeStartMode() {
		RouteContent routeContent = MainApplication.getRouteContent();
		nl.elletec.routeradar.__legacy__.net.locations.Location start = routeContent.getStart();
		nl.elletec.routeradar.__legacy__.net.locations.Location end = routeContent.getEnd();
		
		if(start != null && end != null) {
			return StartMode.ExplicitStartAndDestination;
		} else if(end != null) {
			return StartMode.ExplicitDestination;
		} else if(start != null) {
			return StartMode.ExplicitStart;
		} else {
			// neither location set
			return StartMode.None;
		}
	}

	/**
	 * Returns true only when the computed mode differs from the stored one.
	 */
	protected boolean updateStartMode() {
		StartMode startMode = computeStartMode();

		// short-circuit if equal start mode
		if(startMode == this.startMode) {
			return false;
		}

		this.startMode = startMode;
		return true;
	}

	/**
	 * Reads this.startMode, so updateStartMode must run first, as refreshState does. Checks are
	 * ordered: navigating, no locations, fetching, outdated, error; e.g. both locations set, fetch
	 * done, not outdated and no error gives RoutesCalculated.
	 */
	protected NavState computeNavState() {
		// NOTE: navigation has highest priority
		NavigationSession navigationSession = MainApplication.getNavigationSession();
		if(navigationSession.isNavigating()) {
			return NavState.Navigating;
		}
		if(StartMode.None == this.startMode) {
			return NavState.LocationsInvalid;
		}
		
		// short-circuit in case of fetching
		RouteContent routeContent = MainApplication.getRouteContent();
		if(routeContent.isFetching()) {
			return NavState.CalculatingRoutes;
		}
		if(routeContent.isOutdated()) {
			return NavState.LocationsValid;
		}
		if(routeContent.getError() != null) {
			return NavState.ErrorCalculatingRoutes;
		}
		
		return NavState.RoutesCalculated;
	}
	
	/**
	 * Returns true when navState changed; transitions that stay on the same analytics page, or
	 * that return from navigation to the route list, are stored without logging a screen.
	 */
	protected boolean updateNavState() {
		NavState navState = this.computeNavState();
		
		if(this.navState == navState) {
			return false;
		}
		
		// decide whether this transition is logged as a screen view
		boolean shouldLog = true;
		
		// For example CalculatingRoutes to RoutesCalculated is logged, LocationsValid to
		// CalculatingRoutes is not, and Navigating to RoutesCalculated is not.
		switch(navState) {
			case LocationsValid:
				switch(this.navState) {
					case LocationsInvalid:
					case CalculatingRoutes:
					case ErrorCalculatingRoutes:
						shouldLog = false;
						break;
				}
				break;
			case CalculatingRoutes:
			case ErrorCalculatingRoutes:
				switch(this.navState) {
					case LocationsValid:
					case CalculatingRoutes:
					case ErrorCalculatingRoutes:
						shouldLog = false;
						break;
				}
				break;
			case RoutesCalculated:
				switch(this.navState) {
					case Navigating:
						shouldLog = false;
						break;
				}
				break;
		}

		// The state is stored before logging because trackScreen derives the screen name from
		// this.navState.
		this.navState = navState;

		// now known
		if(shouldLog) {
			this.trackScreen();
		}

		return true;
	}
	
	/**
	 * Stops the session, clears the selected route, drops keep-screen-on, mutes navigation audio
	 * and invalidates the route content.
	 */
	protected void stopNavigation() {
		// deactivate navigation
		MainApplication.getNavigationSession().stopNavigation();

		this.selectedRoute = null;

		// remove keep screen on flag
		this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MainApplication.getNavigationSession().setAudioEnabled(false);

		// fire reset request
		MainApplication.getRouteContent().invalidate(true);
	}

	//
	// Analytics
	public PageView getAnalyticsScreen() {
		// LocationsValid, CalculatingRoutes and ErrorCalculatingRoutes share one page name, so
		// updateNavState skips logging when moving between them.
		switch(this.navState) {
			case LocationsInvalid:
				return mapAnalytics;
			case LocationsValid:
			case CalculatingRoutes:
			case ErrorCalculatingRoutes:
				return PageView.createIndex("kaart.bestemming");
			case RoutesCalculated:
				return PageView.createIndex("kaart.routes");
			case Navigating:
				return PageView.createIndex("kaart.navigatie");
			default:
				return null;
		}
	}
	
	@Override
	public void trackScreen() {
		PageView screen = this.getAnalyticsScreen();
		if(null != screen) {
			AnalyticsManager.getInstance().trackScreen(screen);
		}
	}
	
	//
	// Refresh state
	protected boolean refreshState() {
		// updateStartMode must run first because computeNavState reads startMode; the
		// non-short-circuit |= keeps updateNavState running even when the mode changed.
		boolean changed = this.updateStartMode();
		changed |= this.updateNavState();

		return changed;
	}

	/**
	 * Redraws only if startMode or navState changed.
	 */
	protected boolean refreshIfChanged() {
		return this.refreshUi(false);
	}

	/**
	 * Passing true forces applyNavState even when states are unchanged, which is needed when
	 * values such as distance or advice change within the same state.
	 */
	protected boolean refreshUi(boolean requiresRefresh) {
		if(!this.refreshState() && !requiresRefresh) {
			// changed only
			return false;
		}
		
		this.applyNavState();
		return true;
	}
	
	/**
	 * Redraws search fields, route alternatives, action button and sheet contents from the current
	 * navState, then enables prediction auto fetch only while navigating.
	 */
	protected void applyNavState() {
		// change UI based on latest states
		this.updateSearchItems();
		this.updateRouteAlternatives();

		this.updateActionButton();
		this.updateBottomSheetVisibility();
		
		// predictions are only fetched while navigating
		switch(this.navState) {
			case Navigating:
				if(!MainApplication.getDrivePredictModel().isAutoFetchEnabled()) {
					MainApplication.getDrivePredictModel().setIsAutoFetchEnabled(true);
				}
				break;
			case ErrorCalculatingRoutes:
			case LocationsInvalid:
			case LocationsValid:
			case CalculatingRoutes:
			case RoutesCalculated:
				if(MainApplication.getDrivePredictModel().isAutoFetchEnabled()) {
					MainApplication.getDrivePredictModel().setIsAutoFetchEnabled(false);
				}
				break;
		}
	}

	//
	// Header and toolbar

	protected void updateSearchItems() {
		RouteContent routeContent = MainApplication.getRouteContent();

		nl.elletec.routeradar.__legacy__.net.locations.Location locationFrom = routeContent.getStart();
		nl.elletec.routeradar.__legacy__.net.locations.Location locationTo = routeContent.getEnd();

		// LocationsInvalid shows just an empty destination field; the four planning states show
		// both fields with the stored names and a swap icon on the destination; navigating hides
		// both.
		switch(navState) {
		case LocationsInvalid:
			// invalidated search items
			this.startLocationItem.setRootVisibility(View.GONE);
			
			this.destinationLocationItem.setRootVisibility(View.VISIBLE);
			this.destinationLocationItem.setActionIcon(R.drawable.app_v4_ic_routeradar);
			this.destinationLocationItem.setHintText(R.string.navigate_destination_location_hint);
			this.destinationLocationItem.setEntryText("");
			
			break;
		case RoutesCalculated:
		case LocationsValid:
		case CalculatingRoutes:
		case ErrorCalculatingRoutes:
			// modifiable search items
			this.startLocationItem.setRootVisibility(View.VISIBLE);
			this.startLocationItem.setActionIcon(R.drawable.app_v4_ic_routeradar);
			this.startLocationItem.setHintText(R.string.navigate_current_location_hint);
			if(locationFrom != null) {
				this.startLocationItem.setEntryText(locationFrom.getName());
			} else {
				this.startLocationItem.setEntryText("");
			}
			
			this.destinationLocationItem.setRootVisibility(View.VISIBLE);
			this.destinationLocationItem.setActionIcon(R.drawable.app_v4_ic_swap);
			this.destinationLocationItem.setHintText(R.string.navigate_destination_location_hint);
			if(locationTo != null) {
				this.destinationLocationItem.setEntryText(locationTo.getName());
			} else {
				this.destinationLocationItem.setEntryText("");
			}
			
			break;
		case Navigating:
			this.startLocationItem.setRootVisibility(View.GONE);
			this.destinationLocationItem.setRootVisibility(View.GONE);
			break;
		}
	}

	//
	// Route configure
	/**
	 * This method configures the action button that appears just beneath the
	 * location search fields.
	 */
	protected void updateActionButton() {
		// In RoutesCalculated the start button is shown only when the route content has routes;
		// otherwise the route notification text from updateRouteAlternatives explains the empty
		// result.
		switch(navState) {
			case RoutesCalculated:
				// "Start Navigation"
				this.routeActionButton.setVisibility(MainApplication.getRouteContent().hasRoutes() ? View.VISIBLE : View.GONE);
				this.routeActionButton.setEnabled(true);
				this.routeActionButton.setText(R.string.navigate_route_action_navigate_start);
				// active green
				ViewCompat.setBackgroundTintList(this.routeActionButton, ContextCompat.getColorStateList(
					this.getContext(), R.color.colorAccentGreen));
				// show alternatives
				this.alternativesItem.setVisibility(View.VISIBLE);
				break;
			case CalculatingRoutes:
				// "Calculating.."
				this.routeActionButton.setVisibility(View.VISIBLE);
				this.routeActionButton.setEnabled(false);
				this.routeActionButton.setText(R.string.navigate_route_action_calulating);
				// early dark
				ViewCompat.setBackgroundTintList(this.routeActionButton, ContextCompat.getColorStateList(
					this.getContext(), R.color.colorPrimaryDarkGray));
				// hide alternatives
				this.alternativesItem.setVisibility(View.GONE);
				break;
			case LocationsValid:
				// "Calculate Routes"
				this.routeActionButton.setVisibility(View.VISIBLE);
				this.routeActionButton.setEnabled(true);
				this.routeActionButton.setText(R.string.navigate_route_action_calulate);
				// active green
				ViewCompat.setBackgroundTintList(this.routeActionButton, ContextCompat.getColorStateList(
					this.getContext(), R.color.colorAccentGreen));
				// hide alternatives
				this.alternativesItem.setVisibility(View.GONE);
				break;
			case LocationsInvalid:
			case ErrorCalculatingRoutes:
			case Navigating:
				this.routeActionButton.setVisibility(View.GONE);
				// hide alternatives
				this.alternativesItem.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Idle states hide navigation views, restore the peek height and force the day theme and a 2D
	 * map; Navigating fills the views from the session and hides the sheet.
	 */
	protected void updateBottomSheetVisibility() {
		switch(navState) {
			case LocationsInvalid:
			case LocationsValid:
			case CalculatingRoutes:
			case RoutesCalculated:
			case ErrorCalculatingRoutes:
				this.headerItem.setVisibility(View.GONE);
				this.instructionItem.setVisibility(View.GONE);
				this.betterRouteItem.setVisibility(View.GONE);
				this.infoView.setVisibility(View.GONE);
				
				this.bottomSheet.setPeekHeight(this.peekHeight);
				// Padding uses the default peek dimension, not the possibly raised peekHeight.
				this.mapContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height));
				
				this.mapModeButton.setVisibility(View.GONE);
				this.observationButton.setVisibility(View.GONE);
				
				// reset map rotate and style
				this.mapView.resetMapNow();
				this.mapView.setMapThemeOverride("day"); // reset theme modifier
				
				// refreshMapStyle returning true means the style changed, so the controls are
				// recoloured now rather than waiting for onMapReady.
				if(this.mapView.refreshMapStyle()) {
					// propagate style change immediately:
					updateColorScheme();
				}
				
				// idle map is always 2D:
				this.mapView.getMapSettings().setDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);
				this.predictionController.setVisibility(View.GONE);
				
				break;

			case Navigating:
				NavigationSession navigationSession = MainApplication.getNavigationSession();
				
				// The session's speed limit is in m/s, converted to km/h like the current speed.
				this.updateSpeedLimit((float) (navigationSession.getSpeedLimit() * 3.6));

				this.updateDistance(navigationSession.getDistanceToDestination());

				double estimatedTimeToDestination = navigationSession.getAdviceTimeToDestination();

				// only show times below ten hours
				if(estimatedTimeToDestination < 10f * 60f * 60f) {
					this.etaSeconds = (int) Math.round(estimatedTimeToDestination);
					this.updateEta();
				}

				this.setTitle(navigationSession.getCurrentStreetName());
				
				this.updateAdvice(navigationSession.getVisualAdviceBitmap(), 
					navigationSession.getNextStreetName(), navigationSession.getAdviceDistance(), 
					navigationSession.getExitNumber(), navigationSession.isLastAdvice());

				this.setBetterRouteVisible(navigationSession.hasBetterAlternative());

				// Updates the prediction model's route geometry only when the session's route
				// differs from the stored one.
				this.setSelectedRoute(navigationSession.getRoute());

				DrivePrediction prediction = findBestPrediction();

				if(prediction != null) {
					this.predictionController.bind(prediction);
					
					this.predictionController.setVisibility(View.VISIBLE);
				} else {
					this.predictionController.setVisibility(View.GONE);
				}
				
				this.headerItem.setVisibility(View.VISIBLE);
				
				this.instructionItem.setVisibility(View.VISIBLE);
				this.infoView.setVisibility(View.VISIBLE);
				
				// A zero peek height hides the sheet entirely while navigating.
				this.bottomSheet.setPeekHeight(0); // hide the bottom sheet while navigating
				
				this.mapContainer.setPadding(0, 0, 0, 0);
				
				// restore the chosen display mode
				this.mapView.getMapSettings().setDisplayMode(displayMode);
				this.mapModeButton.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the button's space in the layout when observation is disabled.
				this.observationButton.setVisibility(MainApplication.isObservationDisabled() ? View.INVISIBLE : View.VISIBLE);
				
				this.mapView.setMapThemeOverride(null); // reactivate theme

				if(this.mapView.refreshMapStyle()) {
					// propagate style change immediately:
					updateColorScheme();
				}
				
				updateMapModeButton();
				break;
		}
	}

	/**
	 * Picks the first road prediction in list order that passes the report filter and its position
	 * rules, and along the way updates the feedback state of each prediction it passes, even after
	 * one was selected.
	 */
	protected DrivePrediction findBestPrediction() {
		List<DrivePrediction> predictions = MainApplication.getDrivePredictModel().getPredictions();
		
		// no predictions, not much to select
		if(predictions == null || predictions.size() == 0) {
			return null;
		}
		
		Report.ReportTypeSet reportFilter = this.getReportFilter();
		DrivePrediction selected = null;
		Report report;
		Report.ReportType reportType;
		Date now = new Date();
		Date dismissTimestamp;
		
		// Holds the list's monitor while iterating and changing feedback states.
		synchronized(predictions) {
			for(DrivePrediction prediction : predictions) {
				report = prediction.getReport();
				reportType = report.getReportType();
				
				// only road reports that pass the report filter
				if(!reportType.isOrWithin(Report.ReportType.Road) ||
					(reportFilter != null && !reportFilter.containsCompatible(reportType))) {
					continue;
				}
				
				switch(prediction.getRelativePosition()) {
					case AHEAD:
						// AHEAD predictions never ask for feedback, so their state is reset to
						// NOT_APPLICABLE.
						if(selected == null) {
							selected = prediction;
						}
						prediction.setFeedback(DrivePrediction.FeedbackState.NOT_APPLICABLE);
						break;
					case NEARBY:
						switch(prediction.getFeedback()) {
							case NOT_APPLICABLE:
								// A nearby report that has not been asked about becomes eligible
								// for feedback only if it is user-generated content.
								prediction.setFeedback(report.isUGC() ? DrivePrediction.FeedbackState.ELIGIBLE : DrivePrediction.FeedbackState.NOT_APPLICABLE);
								if(selected == null) {
									selected = prediction;
								}
								break;
							case REQUESTING:
								dismissTimestamp = prediction.getDismissFeedbackTimestamp();
								
								// A nearby prediction with no dismiss time counts as still
								// requesting; once the dismiss time passes it becomes CANCELED but
								// can still be selected.
								if(dismissTimestamp == null || now.before(dismissTimestamp)) {
									prediction.setFeedback(DrivePrediction.FeedbackState.ELIGIBLE);
								} else {
									// expired
									prediction.setFeedback(DrivePrediction.FeedbackState.CANCELED);
								}
								if(selected == null) {
									selected = prediction;
								}
								break;
							case FLAGGED:
							case CONFIRMED:
							case CANCELED:
							case ELIGIBLE:
								if(selected == null) {
									selected = prediction;
								}
								break;
						}
						break;
					case BEHIND:
						switch(prediction.getFeedback()) {
							case REQUESTING:
								dismissTimestamp = prediction.getDismissFeedbackTimestamp();
								
								// Unlike NEARBY, a prediction behind with no dismiss time counts
								// as expired, and only unexpired ones remain selectable.
								if(dismissTimestamp != null && now.before(dismissTimestamp)) {
									prediction.setFeedback(DrivePrediction.FeedbackState.ELIGIBLE);
									if(selected == null) {
										selected = prediction;
									}
								} else {
									// expired
									prediction.setFeedback(DrivePrediction.FeedbackState.CANCELED);
								}
								break;
						}
						break;
				}
			}
		}
		
		// An eligible selection switches to REQUESTING; the dismiss time is set only once, e.g. a
		// feedback delay of 15 s gives now plus 15000 ms, so later calls keep the first deadline.
		if(selected != null && DrivePrediction.FeedbackState.ELIGIBLE == selected.getFeedback()) {
			// ask for feedback until the dismiss time has passed
			if(selected.getDismissFeedbackTimestamp() == null) {
				dismissTimestamp = new Date(now.getTime() + Math.round(selected.getFeedbackDelay() * 1000f));
				selected.setDismissFeedbackTimestamp(dismissTimestamp);
			}
			
			selected.setFeedback(DrivePrediction.FeedbackState.REQUESTING);
		}
		
		return selected;
	}

	/**
	 * Needs an attached context because it is called from onCreate.
	 */
	protected void loadColors() {
		Context context = getContext();
		
		int dayBackgroundColor = ContextCompat.getColor(context, R.color.colorDriveSystemRoadItemBackgroundDay);
		this.dayBackground = new ColorDrawable(dayBackgroundColor);

		int nightBackgroundColor = ContextCompat.getColor(context, R.color.colorDriveSystemRoadItemBackgroundNight);
		this.nightBackground = new ColorDrawable(nightBackgroundColor);

		this.dayButtonColor = ContextCompat.getColorStateList(context, R.color.colorDriveButtonBackgroundNormalDay);
		this.nightButtonColor = ContextCompat.getColorStateList(context, R.color.colorDriveButtonBackgroundNormalNight);
		
		this.dayTextColor = ContextCompat.getColor(context, R.color.textColorDriveDay);
		this.nightTextColor = ContextCompat.getColor(context, R.color.textColorDriveNight);

		this.dayBulletDrawable = ContextCompat.getDrawable(context, R.drawable.legacy_drive_bullet_active_day);
		this.nightBulletDrawable = ContextCompat.getDrawable(context, R.drawable.legacy_drive_bullet_active_night);
		
		this.dayGradientTop = ContextCompat.getDrawable(context, R.drawable.app_v4_gradient_top_day);
		this.nightGradientTop =  ContextCompat.getDrawable(context, R.drawable.app_v4_gradient_top_night);
		
		this.dayGradientBottom = ContextCompat.getDrawable(context, R.drawable.app_v4_gradient_bottom_day);
		this.nightGradientBottom = ContextCompat.getDrawable(context, R.drawable.app_v4_gradient_bottom_night);
	}

	/**
	 * Picks day or night from the map view's theme setting and recolours the drive buttons,
	 * prediction item, info panel, speed, distance and time texts, active bullets and gradients;
	 * called from onMapReady and after style changes.
	 */
	protected void updateColorScheme() {
		Log.d("updateColorScheme", "Busy painting....");

		// the map view decides between day and night
		String currentThemeSetting = this.mapView.getCurrentThemeSetting();
		boolean isDay = (currentThemeSetting == null) ||
			currentThemeSetting.equals("day");

		int textColor = isDay ? this.dayTextColor : this.nightTextColor;
		ColorStateList buttonColor = isDay ?
			this.dayButtonColor : this.nightButtonColor;

			this.mapModeButton.setTextColor(textColor);
			ViewCompat.setBackgroundTintList(this.mapModeButton, buttonColor);
			this.observationButton.setTextColor(textColor);
			ViewCompat.setBackgroundTintList(this.observationButton, buttonColor);
			
			this.predictionController.setDayMode(isDay);

			this.infoView.setBackground(isDay ? this.dayBackground : this.nightBackground);

			this.speedText.setTextColor(textColor);
			this.speedUnitText.setTextColor(textColor);
			this.updateSpeedColor(isDay);

			this.distanceText.setTextColor(textColor);
			this.distanceUnitText.setTextColor(textColor);

			this.etaHoursText.setTextColor(textColor);
			this.etaColonText.setTextColor(textColor);
			this.etaMinutesText.setTextColor(textColor);
			this.etaUnitText.setTextColor(textColor);

			Drawable bullet = isDay ? this.dayBulletDrawable : this.nightBulletDrawable;

			this.leftActiveBullet.setImageDrawable(bullet);
			this.rightActiveBullet.setImageDrawable(bullet);

			this.gradientTop.setBackground(isDay ? this.dayGradientTop : this.nightGradientTop);
			
			this.gradientBottom.setBackground(isDay ? this.dayGradientBottom : this.nightGradientBottom);
	}

	/**
	 * Relies on etaMode having been set in onCreate, since a null argument toggles the current
	 * value. Arrival-time mode hides the unit text and activates the left bullet; duration mode
	 * shows the unit and activates the right bullet.
	 */
	protected void setEtaMode(EtaMode newMode) {
		// null toggles the current mode
		if(newMode != null) {
			this.etaMode = newMode;
		} else {
			switch(this.etaMode) {
				case RouteDuration:
					this.etaMode = EtaMode.EstimatedTimeOfArrival;
					break;
				case EstimatedTimeOfArrival:
					this.etaMode = EtaMode.RouteDuration;
					break;
			}
		}

		switch(this.etaMode) {
			case RouteDuration:
				this.etaLayout.setVisibility(View.VISIBLE);
				this.etaUnitText.setVisibility(View.VISIBLE);
				this.leftActiveBullet.setVisibility(View.GONE);
				this.rightActiveBullet.setVisibility(View.VISIBLE);
				this.leftInactiveBullet.setVisibility(View.VISIBLE);
				this.rightInactiveBullet.setVisibility(View.GONE);
				break;
			case EstimatedTimeOfArrival:
				this.etaLayout.setVisibility(View.VISIBLE);
				this.etaUnitText.setVisibility(View.INVISIBLE);
				this.leftActiveBullet.setVisibility(View.VISIBLE);
				this.rightActiveBullet.setVisibility(View.GONE);
				this.leftInactiveBullet.setVisibility(View.GONE);
				this.rightInactiveBullet.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Duration mode rounds to whole minutes, e.g. 5430 s is 90.5 min, rounded to 91, shown as 1
	 * and 31; arrival mode adds the seconds to the current clock, e.g. 14:50 plus 1800 s shows 15
	 * and 20. Minutes always have two digits.
	 */
	protected void updateEta() {
		int hours;
		int minutes;

		if(this.etaSeconds != null) {
			switch(this.etaMode) {
				case RouteDuration:
					int totalMinutes = Math.round((float) this.etaSeconds / 60f);
					hours = totalMinutes / 60;
					minutes = totalMinutes % 60;
					break;
				case EstimatedTimeOfArrival:
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.SECOND, this.etaSeconds);
					hours = calendar.get(Calendar.HOUR_OF_DAY);
					minutes = calendar.get(Calendar.MINUTE);
					break;
				default:
					hours = 0;
					minutes = 0;
					break;
			}

			this.etaHoursText.setText(String.format(UiUtils.getDutchLocale(), "%d", hours));
			this.etaMinutesText.setText(String.format(UiUtils.getDutchLocale(), "%02d", minutes));
		} else {
			this.etaHoursText.setText(R.string.drive_ETA_unknown);
			this.etaMinutesText.setText(R.string.drive_ETA_unknown);
		}
	}

	/**
	 * Falls back to the app name when the session has no street name.
	 */
	protected void setTitle(String streetName) {
		if(streetName != null) {
			this.headerTitle.setText(streetName);
		} else {
			this.headerTitle.setText(R.string.app_name);
		}
	}

	/**
	 * Rounds to tens of metres, then 734 m shows 730 m, 2360 m shows 2.4 km with one decimal, and
	 * 15600 m shows 16 km; anything that rounds to 0 hides the distance.
	 */
	protected void updateDistance(double distanceToDestination) {
		// round to tens of meters
		float distance = (float) (Math.round(distanceToDestination / 10d) * 10d);

		if(distance > 0) {
			if(distance < 1000) {
				this.distanceText.setText(String.format(UiUtils.getDutchLocale(), "%d", Math.round(distance)));
				this.distanceUnitText.setText(R.string.drive_distance_unit_m);
			} else if(distance < 10000) {
				this.distanceText.setText(String.format(UiUtils.getDutchLocale(), "%.1f", distance / 1000f));
				this.distanceUnitText.setText(R.string.drive_distance_unit_km);
			} else {
				this.distanceText.setText(String.format(UiUtils.getDutchLocale(), "%d", Math.round(distance / 1000f)));
				this.distanceUnitText.setText(R.string.drive_distance_unit_km);
			}

			this.distanceText.setVisibility(View.VISIBLE);
			this.distanceUnitText.setVisibility(View.VISIBLE);
		} else {
			this.distanceText.setVisibility(View.GONE);
			this.distanceUnitText.setVisibility(View.GONE);
		}
	}

	/**
	 * Limits that are null or at most 5 km/h count as unknown and reset speedLimit to infinity;
	 * the speed colours are refreshed either way.
	 */
	protected void updateSpeedLimit(Float speedLimit) {
		if(this.speedLimitText == null) {
			return;
		}
		
		if(speedLimit != null && speedLimit > 5f) {
			this.speedLimit = speedLimit;
			this.speedLimitText.setText(String.valueOf(Math.round(speedLimit)));
			this.speedLimitText.setVisibility(View.VISIBLE);
		} else {
			this.speedLimit = Float.POSITIVE_INFINITY;
			this.speedLimitText.setText("?");
			this.speedLimitText.setVisibility(View.GONE);
		}

		this.updateSpeedColors();
	}

	/**
	 * %.0f rounds, so 89.6 km/h shows as 90.
	 */
	protected void updateSpeed(float currentSpeed) {
		this.currentSpeed = currentSpeed;

		this.speedText.setText(String.format(UiUtils.getDutchLocale(), "%.0f", this.currentSpeed));
		
		this.updateSpeedColors();
	}

	/**
	 * Looks up the current theme so callers without a day flag can recolour the speed.
	 */
	protected void updateSpeedColors() {
		String currentThemeSetting = this.mapView.getCurrentThemeSetting();
		boolean isDay = (currentThemeSetting == null) ||
			currentThemeSetting.equals("day");
		
		this.updateSpeedColor(isDay);
	}

	protected void updateSpeedColor(boolean isDay) {
		int textColor;
		
		// add 5km/h offset
		if(this.currentSpeed - 5f > this.speedLimit) {
			textColor = ContextCompat.getColor(
				this.getContext(), R.color.textColorDriveSpeedingDay);
		} else {
			textColor = isDay ? dayTextColor : nightTextColor;
		}

		this.speedText.setTextColor(textColor);
		this.speedUnitText.setTextColor(textColor);

	}

	protected void setBetterRouteVisible(boolean isBetterRouteVisible) {
		this.betterRouteItem.setVisibility(isBetterRouteVisible ? View.VISIBLE :
			View.GONE);
		
	}

	/**
	 * The last advice hides the turn image; the distance is rounded and split into m and km like
	 * updateDistance, and the detail line joins exit text and street name with ": ", e.g. exit 12
	 * on A2 gives the exit text followed by ": A2".
	 */
	protected void updateAdvice(Bitmap adviceBitmap, String streetName, double advicePosition, String exitNumber, boolean isLastAdvice) {
		if(this.adviceImage == null || this.adviceSummaryText == null) {
			return;
		}
		
		if(isLastAdvice) {
			this.adviceImage.setVisibility(View.GONE);
		} else if(adviceBitmap != null) {
			this.adviceImage.setImageBitmap(adviceBitmap);
			
			this.adviceImage.setVisibility(View.VISIBLE);
		} else {
			this.adviceImage.setVisibility(View.GONE);
		}
		
		SpannableStringBuilder summarySpanBuilder = new SpannableStringBuilder();
		
		// round to tens of meters
		advicePosition = (float) (Math.round(advicePosition / 10d) * 10d);

		if(advicePosition > 0) {
			String number;
			String unit;
			SpannableString numberSpannableString;
			SpannableString unitSpannableString;

			if(advicePosition < 1000) {
				number = String.format(UiUtils.getDutchLocale(), "%d", Math.round(advicePosition));
				
				unit = "m";
			} else if(advicePosition < 10000) {
				number = String.format(UiUtils.getDutchLocale(), "%.1f", (float) advicePosition / 1000f);
				
				unit = "km";
			} else {
				number = String.format(UiUtils.getDutchLocale(), "%d", Math.round((float) advicePosition / 1000f));
				
				unit = "km";
			}

			
			numberSpannableString = new SpannableString(number);
			unitSpannableString = new SpannableString(unit);
			
			summarySpanBuilder.append(getString(R.string.drive_advice_distance_to))
				.append(numberSpannableString).append(' ').append(unitSpannableString);
		}
		
		// A distance that rounds to 0 leaves the summary empty, which hides it.
		if(!TextUtils.isEmpty(summarySpanBuilder)) {
			this.adviceSummaryText.setText(summarySpanBuilder, TextView.BufferType.SPANNABLE);
			this.adviceSummaryText.setVisibility(View.VISIBLE);
		} else {
			this.adviceSummaryText.setVisibility(View.GONE);
		}
		
		// exit number and street name
		StringBuilder detailsSpanBuilder = new StringBuilder();
		
		if(exitNumber != null) {
			detailsSpanBuilder.append(
				getString(R.string.drive_advice_exit_number, exitNumber));
		}
		
		if(!TextUtils.isEmpty(streetName)) {
			if(detailsSpanBuilder.length() > 0) {
				detailsSpanBuilder.append(": ");
			}
			detailsSpanBuilder.append(streetName);
		}
		
		if(!TextUtils.isEmpty(detailsSpanBuilder)) {
			this.adviceDetailText.setText(detailsSpanBuilder);
			this.adviceDetailText.setVisibility(View.VISIBLE);
		} else {
			this.adviceDetailText.setVisibility(View.GONE);
		}
	}

	protected void setSelectedRoute(SKRouteInfo navRoute) {
		// A change means both routes exist with different IDs, or exactly one of them is null; two
		// nulls count as no change.
		boolean changed = this.selectedRoute != null && navRoute != null ?
			this.selectedRoute.getRouteID() != navRoute.getRouteID() : this.selectedRoute != null || navRoute != null;
		
		this.selectedRoute = navRoute;
		
		if(changed) {
			List<SKCoordinate> routeGeometry = null;
			
			if(this.selectedRoute != null) {
				routeGeometry = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(this.selectedRoute.getRouteID());
			}
			
			if(routeGeometry != null) {
				MainApplication.getDrivePredictModel().setCalculatedRouteGeometry(new LineString(routeGeometry));
			} else {
				MainApplication.getDrivePredictModel().setCalculatedRouteGeometry(null);
			}
		}
	}

	 /**
	  * Only in RoutesCalculated: binds up to three routes to the three items, hides items without
	  * a route, selects the first through the click listener, and shows a not-found notice when
	  * the list is empty.
	  */
	 protected void updateRouteAlternatives() {
		 if(this.navState == NavState.RoutesCalculated) {
			 List<SKRouteInfo> skRouteInfoList = MainApplication.getRouteContent().getRoutes();
			 
			 SKRouteInfo skRouteInfo0;
			 SKRouteInfo skRouteInfo1;
			 SKRouteInfo skRouteInfo2;
			 // Cleared first so a null first route leaves no stale selection.
			 this.selectedRoute = null;
			 
			 if(skRouteInfoList != null && skRouteInfoList.size() > 0) {
				 this.alternativesContainer.setVisibility(View.VISIBLE);
				 
				 skRouteInfo0 = skRouteInfoList.get(0);
				 
				 if(skRouteInfo0 != null) {
					 this.selectedRoute = skRouteInfo0;
					 
					 this.bindRouteItem(route1Item, skRouteInfo0);
					 this.route1Item.setVisibility(View.VISIBLE);
				 } else {
					 this.route1Item.setVisibility(View.GONE);
				 }
				 
				 if(skRouteInfoList.size() > 1) {
					 skRouteInfo1 = skRouteInfoList.get(1);
				 } else {
					 skRouteInfo1 = null;
				 }
				 
				 if(skRouteInfo1 != null) {
					 this.bindRouteItem(route2Item, skRouteInfo1);
					 this.route2Item.setVisibility(View.VISIBLE);
				 } else {
					 this.route2Item.setVisibility(View.GONE);
				 }
				 
				 if(skRouteInfoList.size() > 2) {
					 skRouteInfo2 = skRouteInfoList.get(2);
				 } else {
					 skRouteInfo2 = null;
				 }
				 
				 if(skRouteInfo2 != null) {
					 this.bindRouteItem(routeAlternative3Item, skRouteInfo2);
					 this.routeAlternative3Item.setVisibility(View.VISIBLE);
				 } else {
					 this.routeAlternative3Item.setVisibility(View.GONE);
				 }
				 
				 // select the first route
				 this.routeSelectedListener.onClick(this.route1Item);
				 
			 } else {
				 this.alternativesContainer.setVisibility(View.GONE);
				 this.routeNotificationText.setVisibility(View.VISIBLE);
				 this.routeNotificationText.setText(R.string.drive_route_selection_not_found);
			 }
			 // The top gradient is hidden while the route list is shown and visible in every other
			 // state.
			 this.gradientTop.setVisibility(View.GONE);
		 } else {
			 this.alternativesContainer.setVisibility(View.GONE);
			 this.routeNotificationText.setVisibility(View.GONE);
			 this.gradientTop.setVisibility(View.VISIBLE);
		 }
 }

	/**
	 * Duration rounds to minutes, so 5430 s gives 91 min and the text " 1:31u" with the hour
	 * padded to width two; 12345 m gives "12.3 km". Selection is always cleared here and set again
	 * by the route listener.
	 */
	private void bindRouteItem(View item, SKRouteInfo navRoute) {
		 TextView routeDuration = item.findViewById(R.id.driveRouteDuration);
		 TextView routeDistance = item.findViewById(R.id.driveRouteDistance);
		 
		 if(navRoute != null) {
			 // duration
			 int minutes = Math.round((float) navRoute.getEstimatedTime() / 60f);
			 
			 int hours = minutes / 60;
			 minutes = minutes % 60;
			 
			 routeDuration.setText(String.format(UiUtils.getDutchLocale(), "%2d:%02du", hours, minutes));
			 // distance in km with single decimal
			 routeDistance.setText(String.format(UiUtils.getDutchLocale(), "%.01f km", (float) navRoute.getDistance() / 1000f));
			 
			 // enable alternatives item
			 item.setEnabled(true);
		 } else {
			 // clear
			 routeDuration.setText("");
			 routeDistance.setText("");
			 
			 item.setEnabled(false);
		 }
		 
		 item.setSelected(false);
	}

	/**
	 * Requires GPS and a selectedRoute set by the route listener; feeds the route's coordinates to
	 * the prediction model, saves the destination as a recent location, starts real navigation on
	 * the map surface, clears the drawn alternatives and restores the route heading.
	 */
	private void startNavigationWithRoute() {
		if(!MainApplication.locationTracker.isGpsAvailable()) {
			showLocationUnavailableAlert();
			return;
		}
		
		List<SKCoordinate> routeGeometry = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(this.selectedRoute.getRouteID());
		
		if(routeGeometry != null) {
			MainApplication.getDrivePredictModel().setCalculatedRouteGeometry(new LineString(routeGeometry));
		} else {
			MainApplication.getDrivePredictModel().setCalculatedRouteGeometry(null);
		}
		
		SearchFragment.saveRecentLocation(MainApplication.getRouteContent().getEnd());
		
		MainApplication.getNavigationSession().startNavigation(this.mapSurfaceView, this.selectedRoute, SKNavigationSettings.SKNavigationType.REAL, true);
		
		// Keep-screen-on is added only when the setting allows it; stopNavigation removes the
		// flag.
		if(MainApplication.isKeepScreenOnEnabled()) {
			this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		MainApplication.getNavigationSession().setAudioEnabled(RouteradarApplication.isAudioEnabled());
		
		SKRouteManager.getInstance().clearRouteAlternatives();
		
		this.mapView.restoreRouteHeading();
	}

	private void calculateRoutes() {
		// With route points available the route content refreshes; otherwise location must first
		// become available, so an alert or a location start follows.
		if(MainApplication.getRouteContent().hasRoutePoints()) {
			MainApplication.getRouteContent().refresh();
		} else if(!MainApplication.locationTracker.isGpsAvailable()) {
			showLocationUnavailableAlert();
		} else {
			startLocationTracking();
		}
	}

	/**
	 * Its OK button calls startLocationTracking, which counts as a user request and may prompt
	 * even after an earlier denial.
	 */
	private void showLocationUnavailableAlert() {
		new AlertDialog.Builder(getContext())
			.setTitle("Kan huidige locatie niet bepalen")
			.setMessage("Controleer of locatie is ingeschakeld op je toestel, gebruik kan worden gemaakt van GPS en Routeradar gemachtigd is.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startLocationTracking();
				}
			})
			.create()
			.show();
	}

	private void startLocationTracking() {
		// A user-requested check, so a previous denial does not suppress the prompt.
		if(this.requestLocationPermission(true)) {
			this.locationSource.start(this);
			
			EventBus.getInstance().post(new Command(Command.CommandType.SETUP_LOCATION_INTELLIGENCE_IF_NEEDED));
		}
	}
	 
	private View.OnClickListener routeSelectedListener = new View.OnClickListener() {
		 // Marks only the clicked child as selected, takes the route at the same index, and shows
		 // the traffic delay rounded to minutes, e.g. 150 s becomes 2.5 and rounds to 3 minutes;
		 // no delay hides the notice.
		 @Override
		public void onClick(View view) {
			 int selectedRouteIndex = MapFragment.this.alternativesContainer.indexOfChild(view);
			 
			 View childItem;
			 
			 for(int i = 0, n = MapFragment.this.alternativesContainer.getChildCount(); i < n; i++) {
				 boolean isSelected = (selectedRouteIndex == i);
				 
				 childItem = MapFragment.this.alternativesContainer.getChildAt(i);
				 childItem.setSelected(isSelected);
			 }
			 
			 // notify route modification
			 List<SKRouteInfo> skRouteInfoList = MainApplication.getRouteContent().getRoutes();
			 
			 if(skRouteInfoList != null && skRouteInfoList.size() > selectedRouteIndex) {
				 // select from list
				 MapFragment.this.selectedRoute = skRouteInfoList.get(selectedRouteIndex);
				 
				 int delayMinutes = Math.round((float) MapFragment.this.selectedRoute.getTrafficDelay() / 60f);
				 
				 if(delayMinutes > 0) {
					 MapFragment.this.routeNotificationText.setText(MapFragment.this.getString(R.string.drive_route_selection_delay, delayMinutes));
					 MapFragment.this.routeNotificationText.setVisibility(View.VISIBLE);
				 } else {
					 MapFragment.this.routeNotificationText.setVisibility(View.GONE);
				 }
				 
				 // The chosen route becomes current in the route manager, and the map zooms so the
				 // whole route is visible.
				 SKRouteManager.getInstance().setCurrentRouteByUniqueId(MapFragment.this.selectedRoute.getRouteID());
				 
				 // Display current selected route whole on screen
				 SKRouteManager.getInstance().zoomMapToCurrentRoute(0);
			 }
		 
		}

	};
	
	//
	// Route content observer
	private AutoFetchable.FetchObserver contentObserver = new NoOpFetchObserver() {
		// Route content events redraw only when startMode or navState changed, except
		// notifyChanged, which always redraws.
		@Override
		public void notifyStarted(AutoFetchable sender, Operation lastOperation) {
			refreshIfChanged();
		}

		@Override
		public void notifyFinished(AutoFetchable sender, Operation lastOperation) {
			refreshIfChanged();
		}

		@Override
		public void notifyCancelled(AutoFetchable sender, Operation lastOperation) {
			refreshIfChanged();
		}
		
		@Override
		public void notifyFailed(AutoFetchable sender, Operation operation, Throwable error) {
			refreshIfChanged();
		}
		
		@Override
		public void notifyChanged(AutoFetchable sender) {
			refreshUi(true);
		}
		
		@Override
		public long getFetchEventMask() {
			return 541L;
		}
	};
	
	/**
	 * Observes the navigation session; progress events redraw on state change, while a change
	 * event either stops navigation at the destination or forces a full redraw of distance, time
	 * and advice.
	 */
	private AutoFetchable.FetchObserver locationObserver = new NoOpFetchObserver() {
		@Override
		public void notifyStarted(AutoFetchable sender, Operation lastOperation) {
			refreshIfChanged();
		}
		
		@Override
		public void notifyFinished(AutoFetchable sender, Operation lastOperation) {
			refreshIfChanged();
		}
		
		@Override
		public void notifyFailed(AutoFetchable sender, Operation operation, Throwable error) {
			refreshIfChanged();
		}
		
		@Override
		public void notifyChanged(AutoFetchable sender) {
			// stop navigating once the destination is reached
			if(((NavigationSession) sender).isDestinationReached()) {
				stopNavigation();
			} else {
				refreshUi(true);
			}
		}
		
		@Override
		public long getFetchEventMask() {
			return 525L;
		}
	};
	
	/**
	 * After a successful prediction fetch, the new predictions are merged into the report
	 * collection inside runWithoutRefresh.
	 */
	private AutoFetchable.FetchObserver predictionObserver = new NoOpFetchObserver() {
		
		@Override
		public void notifyStarted(AutoFetchable sender, Operation lastOperation) {
			if(!lastOperation.isSuccessful()) {
				return;
			}
		}
		
		@Override
		public void notifyFinished(AutoFetchable sender, Operation lastOperation) {
			if(!lastOperation.isSuccessful()) {
				return;
			}
			
			// The sender is cast to DrivePredictModel because this observer is only registered on
			// that model in onResume.
			final DrivePredictModel model = (DrivePredictModel) sender;
			
			mapView.runWithoutRefresh( new Runnable() {
				@Override
				public void run() {
					mergePredictions(model.getPredictions());
				}
			});
		}
		
		@Override
		public long getFetchEventMask() {
			return 5L;
		}
	};

}

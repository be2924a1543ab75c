/*
 * Hosts the app's main screen: it boots the map library, picks the first fragment from the account
 * state, and routes events from the app-wide bus to fragment pushes, activity launches and
 * dialogs. The activity lifecycle drives the flow. onResume registers the account listeners,
 * subscribes to the bus, starts the bootstrap or map setup and dispatches any queued
 * pendingAction. onPause undoes the registrations and subscriptions. Results from started
 * activities and restart intents arrive before the next onResume, so they only set pendingAction
 * for that resume to post. Top-level screens replace the container content and clear the back
 * stack, while secondary screens are added on top of it with back-stack entries.
 */
package nl.elletec.routeradar.activities.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.versioning.SKVersioningManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.MapVersionManager;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;
import nl.elletec.routeradar.__legacy__.navigation.NavigationSession;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictModelService;
import nl.elletec.routeradar.__legacy__.net.users.User;
import nl.elletec.routeradar.__legacy__.sktools.download.ResourceDownloadsListActivity;
import nl.elletec.routeradar.__legacy__.ui.dialog.AutoCloseDialog;
import nl.elletec.routeradar.__legacy__.ui.dialog.BaseDialog;
import nl.elletec.routeradar.__legacy__.ui.dialog.BetterRouteDialog;
import nl.elletec.routeradar.__legacy__.ui.dialog.PromoDialogFragment;
import nl.elletec.routeradar.__legacy__.ui.observation.ObservationActivity;
import nl.elletec.routeradar.__legacy__.ui.profile.ProfileEditActivity;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportDetailsActivity;
import nl.elletec.routeradar.__legacy__.ui.start.StartAgreementActivity;
import nl.elletec.routeradar.__legacy__.ui.start.StartLoginActivity;
import nl.elletec.routeradar.__legacy__.ui.start.StartRegisterActivity;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.Command;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.net.config.ConfigAPI;
import nl.elletec.routeradar.screens.map.MapFragment;
import nl.elletec.routeradar.notifications.NotificationEditFragment;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.ui.OptionPickerFragment;
import nl.elletec.routeradar.ui.ResultCallback;
import nl.elletec.routeradar.ui.RoadSearchFragment;
import nl.elletec.routeradar.ui.SearchFragment;
import nl.elletec.routeradar.settings.AboutFragment;
import nl.elletec.routeradar.settings.MyRouteradarFragment;
import nl.elletec.routeradar.settings.NotificationPreferencesFragment;
import nl.elletec.routeradar.settings.PreferencesFragment;
import nl.elletec.routeradar.start.StartFragment;
import nl.elletec.routeradar.trafficfilter.TrafficFilterFragment;
import nl.elletec.routeradar.services.RouteradarRegistrationIntentService;
import nl.elletec.routeradar.font.FontLoader;

public class MainActivity extends AppCompatActivity
        implements
            SKMapsInitializationListener,
            ConfigAPI.BootstrapListener
{
    static {
        // Runs once when the class loads, before any instance is created, and forces the light
        // theme as the default for every AppCompat component in the process.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Event queued by onNewIntent or onActivityResult; dispatchPendingAction consumes it on the
     * next onResume, because those callbacks run before the activity is resumed and subscribed to
     * the bus.
     */
    protected AppEvent pendingAction;
    // The AutoCloseDialog to use
    private AutoCloseDialog currentDialog;

    /**
     * Holds both bus subscriptions; clear() rather than dispose() is used elsewhere so the same
     * container can accept new subscriptions on the next onResume.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Bottom navigation index handed to the next MapFragment created by showMainFragment, which
     * then resets it to 0; 1 selects the traffic list, 0 the map.
     */
    private int bottomNavItem = 0;

    /**
     * Created during construction on the main thread, so runnables posted through it run on the
     * main looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.app_v4_activity_main);

        // The renew-agreement button is hidden by the fragment-switching methods and made visible
        // only by showInitialFragment when a logged-in user has no agreement timestamp.
        Typeface typeface = FontLoader.loadTypeface(getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");
        AppCompatButton continueButton = findViewById(R.id.renew_agreement_button);
        continueButton.setTypeface(typeface);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 6 is the renewal request; a RESULT_OK for it in onActivityResult
                // queues SHOW_MAIN_FRAGMENT.
                startAgreementActivity(
                        6, "overeenkomst.vernieuwen");
            }
        });

        // Check if the Google Play Services are available, and start the registration service.
        if (checkPlayServices()) {
            // Start IntentService to register this application.
            Intent intent = new Intent(this, RouteradarRegistrationIntentService.class);
            // Runs only when checkPlayServices returns true; when it returns false that method has
            // already shown a resolution dialog or finished the activity.
            startService(intent);
        }

        // Only a fresh launch reads the launch intent; on recreation the field starts at 0 again,
        // and any fragment already in the container is kept by showInitialFragment's guard.
        if (savedInstance == null) {
            String action = getIntent().getAction();
            // A null action maps to the empty string so the switch cannot throw; any action other
            // than the traffic-list one selects index 0.
            switch (action != null ? action : "") {
                case "nl.elletec.routeradar.main.trafficlist":
                    bottomNavItem = 1;
                    break;
                default:
                    bottomNavItem = 0;
                    break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Receive account related events (in a lifecycle compliant way)
        MainApplication.getAccountManager().addListener(userStateListener);
        // Listeners are added here and removed in onPause, so account callbacks such as session
        // expiry or profile deletion only reach the activity while it is resumed.
        MainApplication.getAccountManager().addSessionListener(sessionCallback);

        // Enable/disable screen lock
        if (MainApplication.isKeepScreenOnEnabled() && MainApplication.getNavigationSession().isNavigating()) {
            // Keep-screen-on is set only when the setting is enabled and a navigation is running;
            // otherwise the flag is cleared, so a flag left over from an earlier navigation is
            // dropped on each resume.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Subscribing before dispatchPendingAction ensures a bus subscriber exists by the time the
        // delayed pending event is posted.
        subscribeToAppEvents();

        // Bootstrap if play services are available
        if (checkPlayServices()) {
            // When requestBootstrap returns false the maps are started here directly; otherwise
            // onBootstrapDidFinish or onBootstrapDidFail, both of which call initializeMaps, start
            // them.
            if (!ConfigAPI.getInstance().requestBootstrap(this)) {
                initializeMaps();
            }
        }

        // Dispatch any pending events
        dispatchPendingAction();

        // Observe fragment life-cycle events
        FragmentManager fm = getSupportFragmentManager();
        // Passing false limits the callbacks to fragments of this manager and leaves out their
        // child fragments.
        fm.registerFragmentLifecycleCallbacks(lifecycleCallbacks, false);
        fm.addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Teardown mirrors onResume, and super.onPause is called last so all observers are gone before
     * the framework pauses the activity.
     */
    @Override
    protected void onPause()
    {
        // Unregister fragment observers
        FragmentManager fm = getSupportFragmentManager();
        fm.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
        fm.removeOnBackStackChangedListener(backStackListener);

        // Remove observers
        MainApplication.getAccountManager().removeListener(userStateListener);
        MainApplication.getAccountManager().removeSessionListener(sessionCallback);
        // After this, events posted on the bus while the activity is paused are not handled by
        // this activity.
        disposeSubscriptions();

        super.onPause();
    }

    // Handle a restart intent while the activity is always in the foreground.
    @Override
    protected void onNewIntent(Intent intent)
    {
        // The activity is already running; onResume follows this call, so the event queued here is
        // posted from dispatchPendingAction.
        super.onNewIntent(intent);

        String action = intent.getAction();
        // For example, the traffic-list action sets bottomNavItem to 1 and queues a selection of
        // the traffic-list tab with the speed-control report filter preselected.
        switch(action != null ? action : "") {
            case "nl.elletec.routeradar.root.drive":
                bottomNavItem = 0;
                Bundle selectMapBundle = new Bundle();
                selectMapBundle.putInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_map);
                pendingAction = new AppEvent(AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM, selectMapBundle);
                break;
            case "nl.elletec.routeradar.main.trafficlist":
                bottomNavItem = 1;
                Bundle selectTrafficListBundle = new Bundle();
                selectTrafficListBundle.putInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_traffic_list);
                selectTrafficListBundle.putInt("REPORT_TAB_FILTER_ID", R.id.report_tab_filter_speedcontrol);
                pendingAction = new AppEvent(AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM, selectTrafficListBundle);
                break;
            default:
                // Unknown or missing actions return without touching pendingAction or
                // bottomNavItem.
                return;
        }
    }

    // Stop the background service when no navigation is active.
    @Override
    protected void onDestroy()
    {
        // The prediction service keeps running past the activity while a navigation is active, and
        // is stopped here only when none is.
        if (!MainApplication.getNavigationSession().isNavigating())
        {
            // Stop the background service.
            stopService(new Intent(getApplicationContext(), DrivePredictModelService.class));
        }

        super.onDestroy();
    }

    // Request 1009 is handled by the application; other requests only on success.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before onResume, so any pendingAction set here is dispatched when the activity
        // comes back to the foreground.
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1009 is forwarded to the application-wide result handler whatever its result
        // code; every other request is ignored unless it returns RESULT_OK.
        if (requestCode == 1009) {
            MainApplication.getActivityResultHandler().onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // Codes 5 and 6 come from agreement screens, 10 from login and 11 from registration; each
        // asks analytics to skip the next screen and then queues the main map fragment.
        switch (requestCode) {
            case 5:
                AnalyticsManager.getInstance().skipNextScreen();
                // Request 5 is used by showAgreement when the user is not an anonymous profile, so
                // an anonymous user is created before the main fragment is queued.
                MainApplication.getAccountManager().createAnonymousUser();
                pendingAction = new AppEvent(AppEvent.EventType.SHOW_MAIN_FRAGMENT);
                break;
            case 6:
                AnalyticsManager.getInstance().skipNextScreen();
                pendingAction = new AppEvent(AppEvent.EventType.SHOW_MAIN_FRAGMENT);
                break;
            case 10:
                AnalyticsManager.getInstance().skipNextScreen();
                pendingAction = new AppEvent(AppEvent.EventType.SHOW_MAIN_FRAGMENT);
                break;
            case 11:
                AnalyticsManager.getInstance().skipNextScreen();
                pendingAction = new AppEvent(AppEvent.EventType.SHOW_MAIN_FRAGMENT);
                break;
        }
    }

    // Unsubscribe before saving the instance, we resubscribe in onResume.
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Subscriptions are dropped before the state is saved so no bus event runs a fragment
        // transaction after the instance is saved; onResume subscribes again.
        disposeSubscriptions();
        super.onSaveInstanceState(outState);
    }

    /**
     * Only forwards to the superclass, which passes permission results to the activity's
     * fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*************************************************************************************
     * Google services
     */

    /**
     * Check if the device has the Google Play Services installed.
     */
    protected boolean checkPlayServices() {
        // Returns true only on a SUCCESS result. A user-resolvable error shows the platform
        // resolution dialog and keeps the activity; any other error logs and finishes the
        // activity. Both failure paths return false.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, 10000/*PLAY_SERVICES_RESOLUTION_REQUEST*/)
                        .show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /*************************************************************************************
     * Handle lifecycle events to refresh UI on stack or fragment changes
     */

    private FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        // Only resumes of StartFragment or MapFragment trigger a screen report; overlay fragments
        // are reported through the back-stack listener when they are pushed or popped.
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
            if (fragment instanceof StartFragment || fragment instanceof MapFragment) {
                refreshCurrentFragment();
            }
        }
    };

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Fires after each push or pop, so the fragment now on top of the container reports
            // its screen.
            refreshCurrentFragment();
        }
    };

    /*************************************************************************************
     * Proxy app actions to enable dispatching a delayed action when the UI is resumed.
     */
    protected void dispatchPendingAction()
    {
        // The field is cleared before posting, so a second resume cannot post the same event
        // again.
        if (pendingAction != null) {
            // Dispatch the pending event on the event bus after a short delay.
            final AppEvent event = pendingAction;
            pendingAction = null;
            // The event is posted after 100 ms rather than at once; the handler runs it on the
            // main thread, and the bus subscription routes it to dispatchAction.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().post(event);
                }
            }, 100);
        }
    }

    /**
     * Only the successful completion of a user destroy is acted on; the other account callbacks
     * are deliberately empty.
     */
    AccountManager.AccountListener userStateListener = new AccountManager.AccountListener() {
        @Override
        public void onStarted(AccountManager.AccountOperation operation) {
        }
        @Override
        public void onSucceeded(AccountManager.AccountOperation operation) {
            // Once a user destroy has succeeded, the app is restarted so that no screen keeps
            // showing the deleted account.
            if (operation == AccountManager.AccountOperation.UserDestroy) {
                // Completes the flow begun in confirmDeleteProfile, whose yes button calls
                // deleteUser.
                MainApplication.restartApp();
            }
        }
        @Override
        public void onFailed(AccountManager.AccountOperation operation, Throwable reason) {
        }
        @Override
        public void onCancelled(AccountManager.AccountOperation operation) {
        }
    };

    AccountManager.SessionExpiryListener sessionCallback = new AccountManager.SessionExpiryListener() {
        @Override
        public void onSessionExpired() {
            // Auto-fetch is disabled first; showStartFragment then logs out any remaining session
            // and replaces the whole fragment stack with the start screen.
            MainApplication.getSettings().setIsAutoFetchEnabled(false);
            showStartFragment();
        }
    };

    /*************************************************************************************
     * Handle app actions
     */

    protected void onAppEvent(Command command)
    {
        // Receives Command objects from the bus subscription, while AppEvent objects go to
        // dispatchAction instead.
        switch (command.getType()) {
            default:
                // Unhandled action (may be handled by the UI currently associated with the bus)
                break;
        }
    }

    // Open the Flitsservice website.
    private void openFlitsserviceWebsite()
    {
        // Uses an implicit ACTION_VIEW intent, so the system picks the app that handles the URL.
        Intent flitsserviceWebIntent = new Intent(Intent.ACTION_VIEW);
        flitsserviceWebIntent.setData(Uri.parse("http://www.flitsservice.nl"));
        startActivity(flitsserviceWebIntent);
    }

    /**
     * Called on the main thread through the bus subscription, since most branches touch fragments,
     * views or start activities. Each event type maps to one helper, and the bundle or flags of
     * the event are passed through unchanged.
     */
    protected void dispatchAction(AppEvent event)
    {
        switch (event.getType()) {
            case START_REPORT_DETAILS_ACTIVITY:
                startReportDetails(event.getBundle());
                break;

            case START_OBSERVATION_ACTIVITY:
                startObservation(event.getBundle());
                break;

            // The helper applies the pro and offline checks itself, so the event can be posted
            // without checking first.
            case START_DOWNLOAD_MAP_ACTIVITY:
                showMapDownload();
                break;

            case START_PROFILE_EDIT_ACTIVITY:
                startProfileEdit();
                break;

            case START_LOGIN_ACTIVITY:
                startLoginActivity();
                break;

            case START_REGISTER_ACTIVITY:
                startRegisterActivity();
                break;

            case START_AGREEMENT_ACTIVITY:
                showAgreement();
                break;

            case SHOW_MAIN_FRAGMENT:
                showMainFragment();
                break;

            case SHOW_START_FRAGMENT:
                showStartFragment();
                break;

            // The PUSH_ cases add a fragment over the current one with a back-stack entry, unlike
            // SHOW_MAIN_FRAGMENT and SHOW_START_FRAGMENT, which clear the stack.
            case PUSH_TRAFFIC_LIST_FILTER_FRAGMENT:
                pushTrafficListFilter(event.getBundle());
                break;

            case PUSH_ONE_BOX_SEARCH_FRAGMENT:
                pushOneBoxSearch(event.getBundle());
                break;

            // The event flags become the target request code, which the road search fragment uses
            // when it calls back into the fragment that opened it.
            case PUSH_ROAD_SEARCH_FRAGMENT:
                pushRoadSearchFragment(event.getFlags(), event.getBundle());
                break;

            case PUSH_PREFERENCE_LIST_FRAGMENT:
                pushPreferenceList(event.getBundle());
                break;

            case PUSH_NOTIFICATION_EDIT_FRAGMENT:
                pushNotificationEdit(event.getBundle());
                break;

            case PUSH_SETTINGS_PREFERENCES_FRAGMENT:
                pushSettingsPreferences();
                break;

            case PUSH_SETTINGS_PREFERENCES_NOTIFICATIONS_FRAGMENT:
                pushSettingsNotifications();
                break;

            case PUSH_SETTINGS_MY_ROUTERADAR_FRAGMENT:
                pushSettingsMyRouteradar();
                break;

            case PUSH_SETTINGS_ABOUT_ROUTERADAR_FRAGMENT:
                pushSettingsAbout();
                break;

            case PUSH_BETTER_ROUTE_DIALOG:
                showBetterRouteDialog();
                break;

            // Passes the bundle through to PromoDialogFragment; showMapDownload builds such a
            // bundle with PromoDialogFragment.newArguments.
            case PUSH_ROUTERADAR_PRO_PROMO_DIALOG:
                showProPromoDialog(event.getBundle());
                break;

            case PUSH_LOGIN_NEEDED_ROUTERADAR_PRO_DIALOG:
                showLoginNeededDialog(R.string.routeradar_pro);
                break;

            case PUSH_CONFIRM_DELETE_PROFILE_DIALOG:
                confirmDeleteProfile();
                break;

            case SHOW_SYSTEM_SOUND_SETTINGS:
                openSoundSettings();
                break;

            case SHOW_FLITSSERVICE_WEBSITE:
                openFlitsserviceWebsite();
                break;

            default:
                // Unhandled event (use onAppEvent to dispatch)
                break;
        }
    }

    protected void startLoginActivity()
    {
        // Request code 10 is matched in onActivityResult; a successful login queues the main
        // fragment.
        startActivityForResult(new Intent(this, StartLoginActivity.class), 10);
        overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
    }

    protected void startRegisterActivity()
    {
        // Request code 11 is matched in onActivityResult the same way as a successful login.
        startActivityForResult(new Intent(this, StartRegisterActivity.class), 11);
        overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
    }

    /**
     * Picks between the two agreement flows, or skips them, based on the current user and the
     * stored agreement timestamp.
     */
    public void showAgreement() {
        AccountManager networkStore = RouteradarApplication.getNetworkStore();
        User user = networkStore.getUser();

        // Only a user who is both a profile and anonymous reaches the renewal logic; every other
        // user goes to the request 5 flow, which creates an anonymous user on success.
        if (user.isProfile() && user.isAnonymous()) {
            // An existing timestamp means the agreement was accepted before, so it is synced and
            // the map is shown without opening the agreement screen.
            if (networkStore.getAgreementTimestamp() != null) {
                networkStore.syncAgreementTimestamp();
                showMainFragment();
            } else {
                startAgreementActivity(6, "overeenkomst.vernieuwen");
            }
        } else {
            // A RESULT_OK for request 5 makes onActivityResult call createAnonymousUser before
            // queueing the main fragment.
            startAgreementActivity(5, "overeenkomst.maakprofielaan.anoniem");
        }
    }

    /**
     * Shared by the renew button and showAgreement; requestId selects how onActivityResult reacts,
     * and requestKey is passed to the agreement screen as an extra.
     */
    public void startAgreementActivity(int requestId, String requestKey)
    {
        Intent intent = new Intent(this, StartAgreementActivity.class);
        // The three extra keys must match what StartAgreementActivity reads, and carry the title,
        // the HTML page name and the request key.
        intent.putExtra("7915159d4899483edd7d0b657a10b005", getString(R.string.title_agreement));
        intent.putExtra("9da111932d9f283c3bc87949a2ff4dc3", "agreement.html");
        intent.putExtra("5e663d22dd69e90b66ed5b3d8fb767d9", requestKey);

        // The slide transition must be set right after starting the activity for it to apply to
        // that launch.
        startActivityForResult(intent, requestId);
        overridePendingTransition(R.anim.legacy_slide_in_right, R.anim.legacy_slide_out_left);
    }

    /**
     * The payload travels under "PAYLOAD", while startObservation uses the lower-case "payload",
     * so each target activity must read its own key.
     */
    public void startReportDetails(Bundle bundle)
    {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("PAYLOAD", bundle);
        startActivity(intent);
    }

    public void startObservation(Bundle bundle)
    {
        Intent intent = new Intent(this, ObservationActivity.class);
        intent.putExtra("payload", bundle);
        startActivity(intent);
    }

    /**
     * A pro user who is offline gets the online-required dialog, a pro user who is online gets the
     * download list, and a non-pro user gets the pro promo dialog.
     */
    public void showMapDownload() {
        if (MainApplication.isProUser()) {
            if (MainApplication.isOfflineMode()) {
                showOfflineRequiresOnlineDialog();
            } else {
                Intent intent = new Intent(this, ResourceDownloadsListActivity.class);
                startActivity(intent);
            }
        }
        else {
            showProPromoDialog(PromoDialogFragment.newArguments(
                    PromoDialogFragment.PromoType.RouteradarProExtra, "instellingen"));
        }
    }

    /**
     * Does nothing when no user is logged in, so the profile editor never opens without an
     * account.
     */
    public void startProfileEdit() {
        if (MainApplication.getAccountManager().isLoggedIn()) {
            Intent editIntent = new Intent(this, ProfileEditActivity.class);
            startActivity(editIntent);
        }
    }

    /*************************************************************************************
     * Main fragment switching
     */

    public void showStartFragment() {
        // Hides the renew button and ends any logged-in session before the start screen replaces
        // the content.
        findViewById(R.id.renew_agreement_button).setVisibility(View.GONE);
        if (RouteradarApplication.getNetworkStore().isLoggedIn()) {
            RouteradarApplication.getNetworkStore().logOut();
        }
        // Popping with a null name and the inclusive flag removes every back-stack entry, so no
        // overlay fragment stays on top of the new start screen.
        FragmentManager fm = getSupportFragmentManager();

        // Ensure to remove the current backstack
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Clear the current fragment
        fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.main_container, StartFragment.newInstance())
            .commit();

        // Remove launch background
        getWindow().setBackgroundDrawableResource(R.drawable.app_v4_background);
    }

    /**
     * Same pattern as showStartFragment, but without logging out, and it creates the map with the
     * queued bottomNavItem.
     */
    public void showMainFragment() {
        findViewById(R.id.renew_agreement_button).setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();

        // Ensure to remove the current backstack
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Clear the current fragment and add the map
        fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.main_container, MapFragment.newInstance(bottomNavItem))
            .commit();

        // Reset after use so a later call opens the map tab unless a new intent or launch sets
        // another index.
        bottomNavItem = 0;

        // Remove launch background
        getWindow().setBackgroundDrawableResource(R.drawable.app_v4_background);
    }

    /*************************************************************************************
     * Fragments on top of the map fragment
     */

    public void pushTrafficListFilter(Bundle bundle)
    {
        // Each push adds, rather than replaces, so the map stays beneath; the four animations
        // cover enter, exit, pop enter and pop exit, and they are set before add so they apply to
        // it.
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
            .addToBackStack(TrafficFilterFragment.class.getSimpleName())
            .setCustomAnimations(R.anim.app_v4_slide_in_right,
                    R.anim.app_v4_slide_out_left,
                    R.anim.app_v4_slide_in_left,
                    R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, TrafficFilterFragment.newInstance(bundle))
            .commit();
    }

    public void pushOneBoxSearch(Bundle bundle)
    {
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
            .addToBackStack(SearchFragment.class.getSimpleName())
            .setCustomAnimations(R.anim.app_v4_slide_in_right,
                    R.anim.app_v4_slide_out_left,
                    R.anim.app_v4_slide_in_left,
                    R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, SearchFragment.newInstance(bundle))
            .commit();
    }

    /**
     * Requires the fragment now on top of the container to implement ResultCallback, because it
     * becomes the target that receives the road search result; otherwise the push is silently
     * skipped.
     */
    public void pushRoadSearchFragment(int flags, Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.main_container);
        if (!(currentFragment instanceof ResultCallback)) {
            return;
        }
        Fragment fragment = RoadSearchFragment.newInstance(bundle);
        // The flags argument is used as the target request code, so the caller can tell which of
        // its requests a result answers.
        fragment.setTargetFragment(currentFragment, flags);

        fm.beginTransaction()
                .addToBackStack(RoadSearchFragment.class.getSimpleName())
                .setCustomAnimations(R.anim.app_v4_slide_in_right,
                        R.anim.app_v4_slide_out_left,
                        R.anim.app_v4_slide_in_left,
                        R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, fragment)
            .commit();
    }

    /**
     * Same add-on-top pattern as the other pushes, with the class simple name as the back-stack
     * entry name.
     */
    public void pushPreferenceList(Bundle bundle)
    {
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
            .addToBackStack(OptionPickerFragment.class.getSimpleName())
            .setCustomAnimations(R.anim.app_v4_slide_in_right,
                    R.anim.app_v4_slide_out_left,
                    R.anim.app_v4_slide_in_left,
                    R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, OptionPickerFragment.newInstance(bundle))
            .commit();
    }

    /**
     * The bundle is handed unchanged to NotificationEditFragment.newInstance.
     */
    public void pushNotificationEdit(Bundle bundle)
    {
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
                .addToBackStack(NotificationEditFragment.class.getSimpleName())
                .setCustomAnimations(R.anim.app_v4_slide_in_right,
                        R.anim.app_v4_slide_out_left,
                        R.anim.app_v4_slide_in_left,
                        R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, NotificationEditFragment.newInstance(bundle))
            .commit();
    }

    /*************************************************************************************
     * Preferences related fragments
     */

    public void pushSettingsPreferences()
    {
        // Settings screens stack on top of whatever the container holds, and each back press pops
        // one entry.
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
           .addToBackStack(PreferencesFragment.class.getSimpleName())
            .setCustomAnimations(R.anim.app_v4_slide_in_right,
                    R.anim.app_v4_slide_out_left,
                    R.anim.app_v4_slide_in_left,
                    R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, PreferencesFragment.newInstance())
            .commit();
    }

    /**
     * The class simple name labels the back-stack entry, the same way as in the other pushes.
     */
    public void pushSettingsNotifications()
    {
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
            .addToBackStack(NotificationPreferencesFragment.class.getSimpleName())
            .setCustomAnimations(R.anim.app_v4_slide_in_right,
                    R.anim.app_v4_slide_out_left,
                    R.anim.app_v4_slide_in_left,
                    R.anim.app_v4_slide_out_right)
            .add(R.id.main_container,
                    NotificationPreferencesFragment.newInstance())
            .commit();
    }

    /**
     * Opens the system sound settings through an implicit intent and leaves this activity on the
     * back stack.
     */
    public void openSoundSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS));
    }

    /**
     * Checks run in order: a logged-out user gets the login dialog, an offline user gets the
     * online-required dialog, and only a logged-in user who is online gets the fragment.
     */
    public void pushSettingsMyRouteradar()
    {
        if (MainApplication.getAccountManager().isLoggedOut()) {
            showLoginNeededDialog(R.string.title_settings_my_routeradar);
        }
        else if (MainApplication.isOfflineMode()) {
            showOfflineRequiresOnlineDialog();
        }
        else {
            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction()
                .addToBackStack(MyRouteradarFragment.class.getSimpleName())
                .setCustomAnimations(R.anim.app_v4_slide_in_right,
                        R.anim.app_v4_slide_out_left,
                        R.anim.app_v4_slide_in_left,
                        R.anim.app_v4_slide_out_right)
                .add(R.id.main_container, MyRouteradarFragment.newInstance())
                .commit();
        }
    }

    /**
     * A plain push with no account or connectivity checks.
     */
    public void pushSettingsAbout()
    {
        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
           .addToBackStack(AboutFragment.class.getSimpleName())
            .setCustomAnimations(R.anim.app_v4_slide_in_right,
                    R.anim.app_v4_slide_out_left,
                    R.anim.app_v4_slide_in_left,
                    R.anim.app_v4_slide_out_right)
            .add(R.id.main_container, AboutFragment.newInstance())
            .commit();
    }

    /*************************************************************************************
     * Dialogs
     */

    protected void showProPromoDialog(Bundle bundle)
    {
        // Uses the framework fragment manager rather than the support manager, and does not go
        // through currentDialog, so it is not dismissed when another dialog is shown.
        PromoDialogFragment.newInstance(bundle)
                .show(getFragmentManager(), null);
    }

    /**
     * labelId becomes the dialog heading. The right button restarts the app, and the left button
     * has no listener set here.
     */
    public void showLoginNeededDialog(int labelId)
    {
        final BaseDialog dialog = new BaseDialog();

        Bundle arguments = new Bundle();
        arguments.putString("buttonLeftText", getString(R.string.alert_negative_cancel_button_text));
        arguments.putString("buttonRightText", getString(R.string.alert_positive_login_button_text));

        arguments.putString("headingText", getString(labelId));
        arguments.putString("detailText", getString(R.string.alert_messsage_login));

        dialog.setArguments(arguments);
        // Dismisses first, then restarts the app, so the dialog is gone before the app restarts.
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainApplication.restartApp();
            }
        });

        showDialog(dialog);
    }

    /**
     * A dialog with a single OK button whose only action is to dismiss it.
     */
    protected void showOfflineRequiresOnlineDialog()
    {
        final BaseDialog dialog = new BaseDialog();

        Bundle arguments = new Bundle();
        arguments.putString("buttonCenterText", getString(R.string.dialog_ok));

        arguments.putString("headingText", getString(R.string.offline_requires_online_alert_title));
        arguments.putString("detailText", getString(R.string.offline_requires_online_alert_message));

        dialog.setArguments(arguments);
        dialog.setCenterClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showDialog(dialog);
    }
    // Handles the better route dialog: a click takes the better route, a plain dismiss declines it.
    private class DialogListener implements
            View.OnClickListener,
            AutoCloseDialog.DismissListener
    {
        /**
         * Set to null once the outcome is handled; both callbacks act only while it is set, so
         * whichever runs first decides the outcome.
         */
        private BetterRouteDialog dialog;

        public DialogListener(BetterRouteDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Choosing the alternative forces the navigation controller to refresh, then dismisses the
         * dialog.
         */
        @Override
        public void onClick(View v)
        {
            if (dialog != null) {
                MainApplication.getNavigationController().forceRefresh();
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * Reached through showDialogWithDismiss only while this dialog is still current; a
         * dismissal without an earlier click clears the session's pending traffic update.
         */
        @Override
        public void onDismissed(AutoCloseDialog dialog) {
            if (this.dialog != null) {
                MainApplication.getNavigationSession().clearTrafficUpdate();
                this.dialog = null;
            }
        }
    }

    // Show a dialog that suggests a better route to the user.
    protected void showBetterRouteDialog()
    {
        // Returns early unless the navigation session reports a better alternative, so the dialog
        // is never shown without one.
        NavigationSession session = MainApplication.getNavigationSession();

        if (!session.hasBetterAlternative()) {
            return;
        }

        BetterRouteDialog dialog = new BetterRouteDialog();
        Bundle arguments = new Bundle();
        arguments.putString("buttonCenterText", getString(R.string.routeradar_dialog_close_button_text));

        // Both durations come from the session, so the dialog shows the same numbers the session
        // used to find the alternative.
        arguments.putInt(BetterRouteDialog.ARG_CURRENT_DURATION, session.getOldRouteDuration());
        arguments.putInt(BetterRouteDialog.ARG_NEW_DURATION, session.getNewRouteDuration());

        dialog.setArguments(arguments);

        // One listener serves as both the click handler and the dismiss callback, so it can tell
        // accepting the route from closing the dialog.
        DialogListener listener = new DialogListener(dialog);
        dialog.setAlternativeClickListener(listener);
        showDialogWithDismiss(dialog, listener);
    }

    // Let the current fragment report its screen.
    public void refreshCurrentFragment() {
        // findFragmentById returns the fragment most recently added to the container, so after a
        // push or pop it is the visible one; fragments that do not implement AnalyticsScreen are
        // skipped.
        Fragment backFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);

        if (backFragment != null &&
                backFragment instanceof AnalyticsScreen)
        {
            ((AnalyticsScreen) backFragment).trackScreen();
        }
    }

    // Show a dialog that confirms the choice to destroy the profile.
    public void confirmDeleteProfile() {
        // Does nothing when no user is logged in, since there is then no profile to delete.
        if (MainApplication.getAccountManager().isLoggedOut()) {
            return;
        }

        final BaseDialog dialog = new BaseDialog();

        Bundle arguments = new Bundle();
        arguments.putString("buttonLeftText", getString(R.string.routeradar_dialog_no_button_text));
        arguments.putString("buttonRightText", getString(R.string.routeradar_dialog_yes_button_text));

        // Users with premium unlocked see separate heading and detail texts.
        if (!RouteradarApplication.getNetworkStore().isPremiumUnlocked()) {
            arguments.putString("headingText", getString(R.string.routeradar_dialog_destroy_profile_heading));
            arguments.putString("detailText", getString(R.string.routeradar_dialog_destroy_profile_detail));
        }
        else {
            arguments.putString("headingText", getString(R.string.routeradar_dialog_destroy_profile_with_privileges_heading));
            arguments.putString("detailText", getString(R.string.routeradar_dialog_destroy_profile_with_privileges_detail));
        }

        dialog.setArguments(arguments);
        // The yes button only starts the deletion; the restart happens in userStateListener when
        // the UserDestroy operation succeeds, and only while the activity is resumed.
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                RouteradarApplication.getNetworkStore().deleteUser();
            }
        });

        showDialog(dialog);
    }

    // Use the dialog autoclose listener to automatically destroy dialog references
    public void showDialog(AutoCloseDialog dialog) {
        // Shows the dialog as the current one without any extra dismiss callback.
        showDialogWithDismiss(dialog, null);
    }

    // Pass on the dismissDialog listener using the auto-close listener.
    public void showDialogWithDismiss(AutoCloseDialog dialog, final AutoCloseDialog.DismissListener dismissDialog) {
        // Only one dialog is tracked at a time, so any current dialog is dismissed before the new
        // one is shown.
        dismissCurrentDialog();
        dialog.setDismissListener(new AutoCloseDialog.DismissListener() {
            @Override
            public void onDismissed(AutoCloseDialog dismissed)  {
                // The identity check means a callback from a dialog that is no longer current
                // neither clears the field nor reaches the caller's listener.
                if (currentDialog == dismissed) {
                    currentDialog = null;

                    if (dismissDialog != null) {
                        dismissDialog.onDismissed(dismissed);
                    }
                }
            }
        });
        // Stored before show so the wrapper listener can match the dialog once it is dismissed.
        currentDialog = dialog;
        currentDialog.show(getFragmentManager(), null);
    }

    // Dismiss and cleanup any existing dialog.
    public void dismissCurrentDialog() {
        // Clears the field as well as dismissing the dialog, so showDialogWithDismiss can always
        // take over the single slot.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /*************************************************************************************
     * Wiring events on the bus
     */

    protected void subscribeToAppEvents()
    {
        // Subscribe to app events
        disposables.add(EventBus.getInstance().getObservable()
                .subscribeOn(Schedulers.io())

                .filter(new Predicate<Object>() {
                    // The bus carries mixed objects; this stream keeps only AppEvent instances for
                    // dispatchAction.
                    @Override
                    public boolean test(Object o) throws Exception {
                        return o instanceof AppEvent;
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The observeOn before subscribe puts this call on the main thread, which
                        // fragment transactions and view changes require.
                        dispatchAction((AppEvent) o);
                    }
                }));

        // Subscribe to commands
        disposables.add(EventBus.getInstance().getObservable()
                .subscribeOn(Schedulers.io())

                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        // The second stream keeps only Command instances, which go to onAppEvent.
                        return o instanceof Command;
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAppEvent((Command) o);
                    }
                }));
    }

    // Prevent leaks and errors by disposing all subscriptions
    protected void disposeSubscriptions() {
        // clear() disposes both subscriptions while keeping the container usable, so the same
        // subscribeToAppEvents can add new ones later.
        disposables.clear();
    }

    /*************************************************************************************
     * Initialization
     */
    // Show the first fragment once the maps are ready.
    protected void showInitialFragment() {
        // Prevent overriding the fragment during activity recreation or real startup
        // due to a stale event.
        if (getSupportFragmentManager().findFragmentById(R.id.main_container) != null) {
            // A fragment already in the container, after recreation or from a repeated callback,
            // is left as it is.
            return;
        }

        // Finally the next fragment is selected
        if (RouteradarApplication.getNetworkStore().isLoggedOut()) {
            // Logged-out users get the start screen, logged-in users with an agreement timestamp
            // get the map, and others get only the renew button, whose click starts request 6.
            showStartFragment();
        }
        else if(RouteradarApplication.getNetworkStore().getAgreementTimestamp() != null) {
            showMainFragment();
        } else {
            findViewById(R.id.renew_agreement_button).setVisibility(View.VISIBLE);
        }
    }

    // Initialize the maps driver.
    protected void initializeMaps() {
        // Without a storage path the map library cannot find its resources, so the app shows an
        // error and finishes.
        if (RouteradarBaseMapView.getStoragePath() != null) {
            // When the library is already running, the listener is called directly, so the same
            // path to showInitialFragment is taken without initializing again.
            if (SKMaps.getInstance().isSKMapsInitialized()) {
                onLibraryInitialized(true);
            } else {
                initializeSKMaps(this);
            }
        } else {
            Toast.makeText(this, R.string.skmaps_initialization_error, Toast.LENGTH_LONG).show();

            // stop app
            finish();
        }
    }

    /*
 * (non-Javadoc)
 *
 * @see com.zentatec.ngx.SKMapsInitializationListener#onLibraryInitialized(boolean)
 */
    @Override
    public void onLibraryInitialized(boolean success) {
        // Success is decided by querying the library's own state rather than by the flag, and
        // failure shows an error and finishes the activity.
        if (SKMaps.getInstance().isSKMapsInitialized()) {
            Log.d("MainActivity", "Initialized SKMaps: local map version=" + SKVersioningManager.getInstance().getLocalMapVersion());
            // The version manager is told about the maps before the first fragment is shown.
            MapVersionManager.getInstance(this).onMapsUpdated();
            showInitialFragment();

        } else {
            Toast.makeText(this, R.string.skmaps_initialization_error, Toast.LENGTH_LONG).show();

            // stop app
            finish();
        }
    }

    /**
     * Initializes the map SDK library.
     *
     * @param mapsInitializationListener
     *						- the map SDK library initialisation listener
     * @return whether the map SDK library is initialized.
     */
    public boolean initializeSKMaps(SKMapsInitializationListener mapsInitializationListener) {
        // Returns true at once when the library is already initialized; otherwise it configures
        // logging, the key, paths, style and advisor, then starts initialization with the given
        // listener.
        boolean success = false;

        if (SKMaps.getInstance().isSKMapsInitialized()) {
            return true;
        }

        // Disable SDK logging.
        SKLogging.enableLogs(false);

        // Configure access to the zentatec map service
        SKMaps.getInstance().setApiKey("YOUR_SKMAPS_API_KEY");

        StringBuilder builder = new StringBuilder();
        builder.append("Initializing SKMaps: ");
        builder.append("type=").append(SKMaps.getInstance().getLibraryType()).append(", ");
        builder.append("version=").append(SKMaps.getInstance().getSDKVersion()).append(", ");
        builder.append("traffic=").append(SKMaps.getInstance().isTrafficUsed());
        Log.d("MainActivity", builder.toString());

        // create and configure the initialization param object
        SKMapsInitSettings mapInitSettings = new SKMapsInitSettings();

        // set maps resources path
        String resourcePath = RouteradarBaseMapView.getStoragePath();
        if (resourcePath != null) {
            // For a storage path of /storage/app this gives /storage/app/SKMaps/, and the day
            // style is read from /storage/app/SKMaps/daystyle/daystyle.json.
            String mapResourcesPath = resourcePath + "/SKMaps/";
            mapInitSettings.setMapResourcesPath(mapResourcesPath);

            // configure and add map view styles
            SKMapViewStyle mapViewStyle = new SKMapViewStyle(mapResourcesPath + "daystyle/", "daystyle.json");
            mapInitSettings.setCurrentMapViewStyle(mapViewStyle);

            // name of the zip package containing the map resources
            mapInitSettings.setMapResourcesZipFileName("SKMaps.zip");

            // advisor configuration settings
            SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
            // The advisor config and language folders are placed under the same map resources
            // path, and the language and voice are both set to Dutch.
            advisorSettings.setAdvisorConfigPath(mapResourcesPath + "/Advisor");
            advisorSettings.setResourcePath(mapResourcesPath + "/Advisor/Languages");
            advisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_NL);
            advisorSettings.setAdvisorVoice("nl");
            mapInitSettings.setAdvisorSettings(advisorSettings);

            // initialize the map
            SKMaps.getInstance().initializeSKMaps(getApplication(), mapsInitializationListener, mapInitSettings);

            // Set the connectivity mode.
            byte mode = RouteradarApplication.isNavigationActive() ? (byte) 2 : (byte) 1;
            // Mode 2 is chosen while a navigation is active and mode 1 otherwise; it is set right
            // after initialization is started.
            SKMaps.getInstance().setConnectivityMode(mode);

            // Do not preserve the GL context.
            SKMapSurfaceView.preserveGLContext = false;
        }

        // determine whether the initialization is successful
        success = SKMaps.getInstance().isSKMapsInitialized();

        // This reflects the library state right after the call; initializeMaps ignores it and
        // relies on onLibraryInitialized.
        return success;
    }

    /*************************************************************************************
     * Bootstrap callbacks
     */

    @Override
    public void onBootstrapDidFinish() {
        // Start up the maps
        initializeMaps();
    }

    /**
     * Success and failure of the bootstrap both lead to map initialization, so a failed bootstrap
     * does not block startup.
     */
    @Override
    public void onBootstrapDidFail(Exception e) {
        // Start up the maps
        initializeMaps();
    }
}

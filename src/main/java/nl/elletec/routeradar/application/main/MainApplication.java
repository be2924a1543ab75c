/*
 * Extends the inherited application class with a static facade over the app-wide models. onCreate
 * copies the inherited session state into the public locationTracker, starts the label fetch,
 * reloads account data for a user who is still logged in, and subscribes to the event bus so that
 * the location intelligence setup commands start DrivePredictModelService. Each getter backed by a
 * static field creates its object on its first call and keeps it in that field, so all callers
 * share one instance. Several methods are aliases that return the same object or flag as another,
 * such as getNavigationController and getRouteContent.
 */
package nl.elletec.routeradar.application.main;

import android.content.Intent;

import com.zentatec.ngx.map.SKMapViewHolder;

import io.reactivex.functions.Consumer;

import nl.elletec.routeradar.__legacy__.app.LocationTracker;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.navigation.NavigationSession;
import nl.elletec.routeradar.__legacy__.navigation.RouteContent;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictModelImpl;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictModelService;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestination;
import nl.elletec.routeradar.__legacy__.net.locations.LocationSearchQuery;
import nl.elletec.routeradar.__legacy__.net.observations.ObservationCollection;
import nl.elletec.routeradar.__legacy__.net.observations.ObservationCollectionImpl;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseManager;
import nl.elletec.routeradar.__legacy__.net.reports.OverviewReportCollection;
import nl.elletec.routeradar.__legacy__.net.reports.count.ReportCountModel;
import nl.elletec.routeradar.__legacy__.net.reports.count.ReportCountModelImpl;
import nl.elletec.routeradar.__legacy__.net.reports.predictions.RushhourPredictionCollection;
import nl.elletec.routeradar.__legacy__.net.reports.predictions.RushhourPredictionCollectionImpl;
import nl.elletec.routeradar.__legacy__.net.users.User;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.Command;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.net.analytics.LabelRepository;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.net.devices.DeviceModel;

/**
 * The application: a static facade over the app-wide models, each created on first use.
 */
public class MainApplication extends RouteradarApplication {

    /**
     * Public and static; it holds null until onCreate has run.
     */
    public static LocationTracker locationTracker;

    private static RouteContent routeContent;
    private static NavigationSession navigationSession;
    private static DrivePredictModelImpl drivePredictModel;
    private static DeviceModel deviceModel;
    private static ObservationCollection observations;
    private static ReportCountModel reportCountModel;
    private static RushhourPredictionCollection rushhourPredictions;
    private static OverviewReportCollection reportFetcher;
    private static LocationSearchQuery locationSearchQuery;
    private static SKMapViewHolder mapViewHolder;
    private static PurchaseManager purchaseManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so the public field points at the same object as the inherited
        // sessionState.
        locationTracker = sessionState;
        // Runs at every start of the app; whether anything is fetched is decided inside
        // LabelRepository.
        LabelRepository.getInstance().fetchIfNeeded();
        // A user still logged in from an earlier start gets its account data read again.
        if (getAccountManager().isLoggedIn()) {
            getAccountManager().fetchAccountData();
        }
        // The location intelligence commands start the service that processes drive predictions.
        EventBus.getInstance().getObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                // The bus also carries other events, such as AppEvent; only Command objects are
                // handled here.
                if (!(event instanceof Command)) {
                    return;
                }
                // Both commands start the same service; starting a service that already runs hands
                // it another start command rather than a second instance.
                switch (((Command) event).getType()) {
                    case SETUP_LOCATION_INTELLIGENCE_IF_NEEDED:
                    case SETUP_LOCATION_INTELLIGENCE_BACKGROUND_PROCESSING:
                        startService(new Intent(MainApplication.this, DrivePredictModelService.class));
                        break;
                    // Any other command is ignored.
                    default:
                }
            }
        });
    }

    public static MainApplication getInstance() {
        // The inherited instance is cast, so this only works while the running application object
        // is a MainApplication.
        return (MainApplication) instance;
    }

    // account

    public static AccountManager getAccountManager() {
        // The inherited network store serves as the account manager for all account methods in
        // this class.
        return getNetworkStore();
    }

    public static User getSettings() {
        return getCurrentUser();
    }

    public void setUserId(String userId) {
        // The user id is kept in the shared device model, the same one that holds the push token.
        getDeviceModel().setUid(userId);
    }

    /**
     * Registers the device again for the current user.
     */
    public void applyUserPreferences() {
        getDeviceModel().refreshDevice();
    }

    public void addListener(AccountManager.AccountListener listener) {
        getAccountManager().addListener(listener);
    }

    public void removeListener(AccountManager.AccountListener listener) {
        getAccountManager().removeListener(listener);
    }

    public FavoriteDestination getDestination(String type) {
        return getAccountManager().getDestinationByType(type);
    }

    /**
     * Logs a logged-in user out, then shows the start screen.
     */
    public static void logout() {
        // The start-screen event is posted whether or not a user was logged in.
        if (getAccountManager().isLoggedIn()) {
            getAccountManager().logOut();
        }
        EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SHOW_START_FRAGMENT));
    }

    /**
     * Leaves for the start screen, where a user who is not logged in can register.
     */
    public static void leave() {
        // Takes the same steps as logout, including the start-screen event.
        logout();
    }

    /**
     * Starts the launcher activity again on a new task.
     */
    public static void restartApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK only takes effect together with NEW_TASK; together they finish the current
        // task's activities before the launcher activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // Routeradar Pro and offline mode

    public static boolean isRouteradarPro() {
        // Pro status is the account manager's premium flag; isProUser returns the same value.
        return getAccountManager().isPremiumUnlocked();
    }

    public static boolean isProUser() {
        return isRouteradarPro();
    }

    public static PurchaseManager getActivityResultHandler() {
        // Created on the first call, and only then is fetch started; later calls return the same
        // manager without fetching again.
        if (purchaseManager == null) {
            purchaseManager = new PurchaseManager(context);
            purchaseManager.fetch();
        }
        return purchaseManager;
    }

    public static boolean isOfflineEnabled() {
        return isNavigationActive();
    }

    public static boolean isOfflineMode() {
        return isNavigationActive();
    }

    public static void setOfflineEnabled(boolean enabled) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        getPreferences().edit().putBoolean("bd48c1358d268149ef002edce2a5702b", enabled).apply();
    }

    /**
     * Observations are sent to the server, so they cannot be made offline.
     */
    public static boolean isObservationDisabled() {
        return isOfflineMode();
    }

    public static boolean isKeepScreenOnEnabled() {
        // Without a stored value the screen is kept on.
        return getPreferences().getBoolean("nl_elletec_routeradar_settings_drive_prevent_autolock", true);
    }

    // push messages

    public void setGcmRegistrationId(String registrationId) {
        // The push registration id is stored in the shared device model; updatePushRegistration
        // then sends it along with refreshDevice.
        getDeviceModel().setToken(registrationId);
    }

    public void updatePushRegistration() {
        getDeviceModel().refreshDevice();
    }

    /**
     * getDeviceManager returns this same object, so both names share one device model.
     */
    public static DeviceModel getDeviceModel() {
        if (deviceModel == null) {
            deviceModel = new DeviceModel();
        }
        return deviceModel;
    }

    public static DeviceModel getDeviceManager() {
        return getDeviceModel();
    }

    // routes and navigation

    public static RouteContent getRouteContent() {
        // getNavigationRoute and getNavigationController return this same object, so a change made
        // through one is seen through the others.
        if (routeContent == null) {
            routeContent = new RouteContent();
        }
        return routeContent;
    }

    public static RouteContent getNavigationRoute() {
        return getRouteContent();
    }

    /**
     * The routes, which are rerouted with traffic to take a better alternative.
     */
    public static RouteContent getNavigationController() {
        return getRouteContent();
    }

    public static NavigationSession getNavigationSession() {
        if (navigationSession == null) {
            navigationSession = new NavigationSession();
        }
        return navigationSession;
    }

    public static DrivePredictModelImpl getDrivePredictModel() {
        if (drivePredictModel == null) {
            drivePredictModel = new DrivePredictModelImpl();
        }
        return drivePredictModel;
    }

    public static SKMapViewHolder getMapViewHolder() {
        if (mapViewHolder == null) {
            // Built from the inherited static context, so that context must be set before the
            // first call.
            mapViewHolder = new SKMapViewHolder(context, null);
        }
        return mapViewHolder;
    }

    public static LocationSearchQuery getLocationSearchQuery() {
        if (locationSearchQuery == null) {
            locationSearchQuery = new LocationSearchQuery();
        }
        return locationSearchQuery;
    }

    // reports and observations

    public static OverviewReportCollection getReportFetcher() {
        if (reportFetcher == null) {
            reportFetcher = new OverviewReportCollection();
        }
        return reportFetcher;
    }

    public static ReportCountModel getReportCountModel() {
        // Declared as the interface, while the object created is ReportCountModelImpl.
        if (reportCountModel == null) {
            reportCountModel = new ReportCountModelImpl();
        }
        return reportCountModel;
    }

    public static RushhourPredictionCollection getRushhourPredictions() {
        if (rushhourPredictions == null) {
            rushhourPredictions = new RushhourPredictionCollectionImpl();
        }
        return rushhourPredictions;
    }

    public static ObservationCollection getObservations() {
        // Declared as the interface, while the object created is ObservationCollectionImpl; every
        // caller shares this one collection.
        if (observations == null) {
            observations = new ObservationCollectionImpl();
        }
        return observations;
    }
}

/*
 * Holds one process-wide API client, built from the saved Config, that exposes each remote
 * endpoint as a Retrofit-generated interface. The constructor asks the base class for the Retrofit
 * of each configured base URL and creates the endpoint interfaces on it. Four endpoint interfaces
 * share the Retrofit for the users URL. It also replaces the base hooks to add a disk response
 * cache and an AuthInterceptor built with the JSON content type.
 */
package nl.elletec.routeradar.net.api;

import java.io.File;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.drive.DriveEndpoint;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestinationsEndpoint;
import nl.elletec.routeradar.__legacy__.net.locations.LocationsEndpoint;
import nl.elletec.routeradar.__legacy__.net.observations.ObservationsEndpoint;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchasesEndpoint;
import nl.elletec.routeradar.__legacy__.net.reports.ReportsEndpoint;
import nl.elletec.routeradar.__legacy__.net.users.UsersEndpoint;
import nl.elletec.routeradar.net.auth.AuthInterceptor;
import nl.elletec.routeradar.net.config.Config;
import nl.elletec.routeradar.net.config.ConfigAPI;
import nl.elletec.routeradar.net.devices.DevicesEndpoint;
import nl.elletec.routeradar.net.oauth2.OAuth2Endpoint;

import okhttp3.Cache;
import okhttp3.Interceptor;

import retrofit2.Retrofit;

public class RouteradarApi extends ApiClientBase {
    /**
     * Volatile, so a reset done by clearInstance on one thread is seen by getInstance on another.
     */
    private static volatile RouteradarApi instance;

    // -------- Public Final Fields -------- \\

    public final Config config;

    public final DriveEndpoint driveEndpoint;

    public final LocationsEndpoint locationsEndpoint;
    public final OAuth2Endpoint oAuth2Endpoint;
    public final UsersEndpoint usersEndpoint;

    public final PurchasesEndpoint purchasesEndpoint;

    public final FavoriteDestinationsEndpoint favoriteDestinationsEndpoint;
    public final ObservationsEndpoint observationsEndpoint;
    public final ReportsEndpoint reportsEndpoint;
    public final DevicesEndpoint devicesEndpoint;

    // -------- Static Methods -------- \\

    public static synchronized RouteradarApi getInstance() {
        // Lazy creation is synchronized, so threads asking together on first use share one
        // instance.
        if (instance == null) {
            instance = new RouteradarApi();
        }
        return instance;
    }

    /**
     * Not synchronized. The next getInstance builds a fresh client that reads the saved config
     * again. Callers that kept the old instance still hold its endpoints.
     */
    public static void clearInstance() {
        instance = null;
    }

    // -------- Constructor -------- \\

    private RouteradarApi() {
        // The saved config is read only here, so later config changes need clearInstance followed
        // by getInstance.
        this(ConfigAPI.getInstance().getSavedConfig());
    }

    private RouteradarApi(Config config) {
        // The base constructor runs createGson, createCache and createInterceptor before
        // this.config is assigned.
        super(config.getApiBaseUrl());
        this.config = config;

        // Drive endpoint
        driveEndpoint = getRetrofit(config.getApiBaseUrlDrive()).create(DriveEndpoint.class);

        // Locations endpoint
        locationsEndpoint = getRetrofit(config.getApiBaseUrlLocations()).create(LocationsEndpoint.class);

        // OAuth2 endpoint
        oAuth2Endpoint = getRetrofit(config.getApiBaseUrlOAuth2()).create(OAuth2Endpoint.class);

        // Users endpoint
        final Retrofit retrofitUsers = getRetrofit(config.getApiBaseUrlUsers());
        // A single Retrofit for the users URL serves all four interfaces below. Because
        // getRetrofit caches by URL, any other config URLs that are equal share one Retrofit as
        // well.
        usersEndpoint = retrofitUsers.create(UsersEndpoint.class);
        purchasesEndpoint = retrofitUsers.create(PurchasesEndpoint.class);
        favoriteDestinationsEndpoint = retrofitUsers.create(FavoriteDestinationsEndpoint.class);
        observationsEndpoint = retrofitUsers.create(ObservationsEndpoint.class);

        // Reports endpoint
        reportsEndpoint = getRetrofit(config.getApiBaseUrlReports()).create(ReportsEndpoint.class);

        // Devices endpoint
        devicesEndpoint = getRetrofit(config.getApiBaseUrlDevices()).create(DevicesEndpoint.class);
    }

    /**
     * If the cache directory cannot be resolved, for example when the application context is not
     * set yet, the exception is swallowed and the client runs without a cache.
     */
    @Override protected Cache createCache() {
        Cache cache = null;

        try {
            File cacheDir = new File(RouteradarApplication.context.getCacheDir(), "api");
            // Capped at 10 * 1024 * 1024 = 10,485,760 bytes.
            cache = new Cache(cacheDir, 10 * 1024 * 1024);

        } catch (Exception ignored) {}

        return cache;
    }

    @Override protected Interceptor createInterceptor() {
        // Overrides the base default, which builds the interceptor with no argument.
        return new AuthInterceptor("application/json");
    }
}

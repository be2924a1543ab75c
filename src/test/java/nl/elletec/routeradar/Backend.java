package nl.elletec.routeradar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendServer;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.net.config.ConfigAPI;
import nl.elletec.routeradar.net.config.ConfigModel;

/**
 * The backend stand-in for tests: one server per sandbox, started before the application of every
 * test (this is a Robolectric plugin, listed in META-INF/services), with the two system properties
 * that ConfigAPI and AnalyticsManager read once set to it.
 */
public class Backend implements TestEnvironmentLifecyclePlugin {

    private static BackendServer server;

    @Override
    public void onSetupApplicationState() {
        server();
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = new BackendServer();
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("routeradar.config.url", server.getBaseUrl());
            System.setProperty("routeradar.labels.url", server.getLabelsUrl());
        }
        return server;
    }

    /**
     * Bootstraps as the app does and waits for the outcome: null when the config was stored, else
     * the error. ConfigAPI outlives a test while Robolectric clears the stored config; when its
     * model has nothing to fetch, a new model that ConfigAPI observes fetches the config again.
     */
    public static Exception bootstrap() {
        final Exception[] outcome = new Exception[1];
        final boolean[] told = new boolean[1];
        ConfigAPI.BootstrapListener listener = new ConfigAPI.BootstrapListener() {
            @Override
            public void onBootstrapDidFinish() {
                told[0] = true;
            }

            @Override
            public void onBootstrapDidFail(Exception e) {
                outcome[0] = e;
                told[0] = true;
            }
        };
        if (!ConfigAPI.getInstance().requestBootstrap(listener)) {
            ConfigModel config = new ConfigModel(RouteradarApplication.context);
            config.addObserver(ConfigAPI.getInstance());
            config.fetch();
        }
        await(() -> told[0]);
        return outcome[0];
    }

    /**
     * Bootstraps, then signs up a new user through the app's account manager and accepts the
     * agreement, as the register screen does; returns the user's e-mail address.
     */
    public static String signUp() {
        bootstrap();
        final AccountManager accounts = MainApplication.getAccountManager();
        String email = UUID.randomUUID() + "@example.nl";
        accounts.signUp(email, "geheim12", null);
        await(() -> accounts.isLoggedIn() && accounts.getToken().hasAccessToken(false));
        accounts.storeAgreementTimestamp(new Date());
        // the account takes the accepted agreement before anything else is done with it
        await(() -> accounts.getUser().isClean());
        return email;
    }

    /** Starts the app as the launcher does, with the given action, and waits for its first screen. */
    public static MainActivity launch(String action) {
        return start(action).get();
    }

    /** As launch, with the activity's controller, to pause it for another screen and end it. */
    public static ActivityController<MainActivity> start(String action) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setAction(action);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        await(() -> screen(controller.get()) != null);
        return controller;
    }

    /** The fragment the main container shows. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000L;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("Timed out");
                }
                Thread.sleep(10L);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

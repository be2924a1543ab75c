package nl.elletec.routeradar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendServer;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.events.EventBus;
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

    /**
     * The one server for the whole sandbox. Only server() creates it and nothing here stops it, so
     * every test shares it and the users stored on it.
     */
    private static BackendServer server;

    @Override
    public void onSetupApplicationState() {
        // This must come before the application is created, because the URL properties are set
        // only when the server is first made.
        server();
        // The app's models and its event bus are static: every test starts without them, as a new
        // process would.
        for (Class<?> type : new Class<?>[] {MainApplication.class, RouteradarApplication.class, EventBus.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    // A primitive boolean field cannot take null, so it is reset to false. Every
                    // other non-final static field is set to null.
                    ReflectionHelpers.setStaticField(field, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /**
     * Synchronized so that two first callers cannot make and start two servers.
     */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = new BackendServer();
                server.start();
            } catch (IOException e) {
                // A server that cannot start fails the test here rather than letting it run
                // without a backend.
                throw new IllegalStateException(e);
            }
            // The properties are set after start(), because only a started server has its URLs.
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
        // One-element arrays let the listener write results that the lambda in await reads. "told"
        // is needed because a null outcome also means success.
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
        // When no bootstrap was requested, no fetch is under way, and without this model the await
        // below would time out.
        if (!ConfigAPI.getInstance().requestBootstrap(listener)) {
            ConfigModel config = new ConfigModel(RouteradarApplication.context);
            config.addObserver(ConfigAPI.getInstance());
            config.fetch();
        }
        // The listener is called from the main looper, which await runs. If it is never called,
        // the test fails after ten seconds.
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
        // A random address, so every sign-up makes a new user on the shared server.
        String email = UUID.randomUUID() + "@example.nl";
        accounts.signUp(email, "geheim12", null);
        // Both are needed: the user counts as logged in only once the access token is held.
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
        // This is the manifest's launcher intent. Its action is replaced by the one given.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setAction(action);
        // setup() takes the activity through create, start and resume before the first screen is
        // awaited.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        await(() -> screen(controller.get()) != null);
        return controller;
    }

    /** The fragment the main container shows. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * An activity started since the last call with this action or class name, or null;
     * forgets every started activity.
     */
    public static Intent started(String actionOrClass) {
        Intent found = null;
        Intent intent;
        // The whole queue is drained: only the first match is returned, and later matches are
        // dropped as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // This matches an explicit intent by class name or any intent by action. The component
            // is null for implicit intents.
            if (found == null && (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName()))) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Runs the service of this class that the app asked to start (Robolectric only records the
     * start) with the intent it was started with, as the system would.
     */
    public static <T extends Service> T startService(Class<T> type) {
        Intent intent;
        // Started services of other classes are taken off the queue and lost.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (info != null && type.getName().equals(info.serviceInfo.name)) {
                // Flags 0 and start id 1, as for a first start.
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        // Also thrown when the queue held only services of other classes.
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The first view under root that shows this text, or null. */
    public static View findText(View root, String text) {
        // The whole text must match exactly. The search is depth-first in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view that shows this text, or the nearest clickable view around it, as a tap would. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        // The text must be shown, or this ends in a NullPointerException.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) {
        // A wall-clock deadline. A condition that already holds returns after a single idle pass.
        long end = System.currentTimeMillis() + 10000L;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, an Error, so it passes the catch below
                    // unchanged.
                    fail("Timed out");
                }
                // The pause lets background threads, such as network calls to the server, make
                // progress between idles.
                Thread.sleep(10L);
            }
        } catch (Exception e) {
            // Exceptions from the condition, or an interrupted sleep, fail the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}

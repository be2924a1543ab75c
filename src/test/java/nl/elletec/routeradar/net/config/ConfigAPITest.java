/*
 * Tests how the app loads its server config through Backend.bootstrap and ConfigAPI's bootstrap
 * listener. The first test runs bootstrap offline and then online, and checks that the config URL
 * is stored both in ConfigAPI's saved config and in the API client. The second test uses a
 * listener that turns offline mode off when it hears of a failure and asks again. It passes only
 * if the same listener then hears success.
 */
package nl.elletec.routeradar.net.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.ApiClientBase;
import nl.elletec.routeradar.net.api.RouteradarApi;

@RunWith(RobolectricTestRunner.class)
public class ConfigAPITest {

    @Test
    public void bootstrapStoresTheConfigOrReportsItsFailure() {
        // offline the fetch is cancelled, and the listener still hears of it
        MainApplication.setOfflineEnabled(true);
        assertNotNull(Backend.bootstrap());

        MainApplication.setOfflineEnabled(false);
        // Online, bootstrap gives null, and after that both the saved copy and RouteradarApi's
        // copy of the config must carry the test server's base URL.
        assertNull(Backend.bootstrap());
        String baseUrl = Backend.server().getBaseUrl();
        assertEquals(baseUrl, ConfigAPI.getInstance().getSavedConfig().getApiBaseUrl());
        assertEquals(baseUrl, RouteradarApi.getInstance().config.getApiBaseUrl());
        // the config URL setting may also be given without its trailing slash
        new ApiClientBase(baseUrl.substring(0, baseUrl.length() - 1)) { };
    }

    /** Asks as Backend.bootstrap does, with a new model when ConfigAPI's has nothing to fetch. */
    private static void request(ConfigAPI.BootstrapListener listener) {
        // When requestBootstrap returns false, a fresh ConfigModel is fetched instead; ConfigAPI
        // is added as its observer before fetch so that the model's result reaches the listener.
        if (!ConfigAPI.getInstance().requestBootstrap(listener)) {
            ConfigModel config = new ConfigModel(RouteradarApplication.context);
            config.addObserver(ConfigAPI.getInstance());
            config.fetch();
        }
    }

    @Test
    public void aListenerThatAsksAgainOnFailureHearsTheNewOutcome() {
        // A one-element array because the anonymous listener can only capture effectively final
        // locals but must still set the flag.
        final boolean[] finished = new boolean[1];
        MainApplication.setOfflineEnabled(true);
        request(new ConfigAPI.BootstrapListener() {
            @Override
            public void onBootstrapDidFinish() {
                finished[0] = true;
            }

            @Override
            public void onBootstrapDidFail(Exception e) {
                // Going online before the second request lets it succeed; passing this same
                // listener means its onBootstrapDidFinish is what ends the wait below.
                MainApplication.setOfflineEnabled(false);
                request(this);
            }
        });
        // Holds the test until the retried bootstrap has reported success through the listener.
        Backend.await(() -> finished[0]);
    }
}

package nl.elletec.routeradar.net.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.RouteradarApi;

@RunWith(RobolectricTestRunner.class)
public class ConfigAPITest {

    @Test
    public void bootstrapStoresTheConfigOrReportsItsFailure() {
        // offline the fetch is cancelled, and the listener still hears of it
        MainApplication.setOfflineEnabled(true);
        assertNotNull(Backend.bootstrap());

        MainApplication.setOfflineEnabled(false);
        assertNull(Backend.bootstrap());
        String baseUrl = Backend.server().getBaseUrl();
        assertEquals(baseUrl, ConfigAPI.getInstance().getSavedConfig().getApiBaseUrl());
        assertEquals(baseUrl, RouteradarApi.getInstance().config.getApiBaseUrl());
    }
}

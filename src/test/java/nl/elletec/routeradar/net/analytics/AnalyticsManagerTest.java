package nl.elletec.routeradar.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.elletec.routeradar.Backend;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void labelsFromTheServerReachTheAdTargeting() {
        // The application fetches the labels when it starts, but the repository is a static that
        // outlives the test's application, maybe with a fetch whose answer went to an earlier
        // test's looper; so it fetches anew here.
        final LabelRepository labels = LabelRepository.getInstance();
        // a label of an earlier answer that this one no longer has
        SharedPreferences dfp = RuntimeEnvironment.getApplication().getSharedPreferences("1e05eb08f54f4b50a15395856bce90d1", 0);
        // commit() writes synchronously, so the stale label is on disk before the fetch.
        dfp.edit().putString("oud", "1").commit();
        labels.invalidate(true);
        labels.fetch();
        Backend.await(() -> labels.isFetched());

        // The bundle mixes fixed values with the labels from the server answer.
        Bundle targeting = AnalyticsManager.getInstance().buildBundle(PageView.createIndex("kaart"));
        assertEquals("routeradar", targeting.getString("app"));
        assertEquals("verkeer", targeting.getString("rubriek"));
        assertEquals("4", targeting.getString("v"));
        assertEquals("index", targeting.getString("type"));
        assertEquals("mbanner1", targeting.getString("pos"));
        // Only checked for being non-empty; its value is not fixed.
        assertFalse(targeting.getString("ai").isEmpty());
        // what the next start loads is this answer only
        assertFalse(dfp.contains("oud"));
        assertEquals("verkeer", dfp.getString("rubriek", null));
    }
}

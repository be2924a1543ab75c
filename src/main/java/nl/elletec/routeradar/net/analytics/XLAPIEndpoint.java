package nl.elletec.routeradar.net.analytics;

import d.b.f;

import java.util.LinkedHashMap;

public interface XLAPIEndpoint {
    /**
     * Relative GET path resolved against the base URL set in AnalyticsManager.
     */
    @f(a = "version=1/fun=labels/ak=APP_KEY")
    d.b_2<LinkedHashMap<String, Object>> getLabels();

}

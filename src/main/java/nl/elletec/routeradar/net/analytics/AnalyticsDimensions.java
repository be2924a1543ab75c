/*
 * Supplies fixed dimension values that AnalyticsManager copies into each parameter map it builds;
 * season is a constant and precipitation, temperature and wind return empty strings.
 */
package nl.elletec.routeradar.net.analytics;

public class AnalyticsDimensions {
    public String getSource() {
        return "routeradar";
    }

    public String getAppName() {
        return "routeradar";
    }

    public String getChannel() {
        return "channel7";
    }

    public String getSeason() {
        return "none";
    }

    public String getPrecipitation() {
        return "";
    }

    public String getTemperature() {
        return "";
    }

    public String getWind() {
        return "";
    }
}

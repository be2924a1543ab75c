/*
 * Holds one eagerly created instance that owns the Retrofit endpoint used for label fetching, a
 * Google Analytics tracker and a one-shot skip flag. buildBundle turns a PageView into an ad
 * request Bundle. It merges fixed device fields, the last known location, the AnalyticsDimensions
 * values and the DFP labels from LabelRepository, then adds fixed pos and creative entries and an
 * ai value. trackScreen sends a screen view named name.type, unless skipNextScreen has set the
 * flag, which suppresses the next call only.
 */
package nl.elletec.routeradar.net.analytics;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.ui.util.AppInfo;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.ApiClientBase;

public class AnalyticsManager extends ApiClientBase {

    private final static AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public final XLAPIEndpoint api;

    private final AnalyticsDimensions params;
    private final LabelRepository labels;
    private boolean skipNextView;
    private final GoogleAnalytics googleAnalytics;
    private final Tracker tracker;

    private AnalyticsManager() {
        // The routeradar.labels.url system property can override the base URL; the Retrofit
        // instance built from it serves XLAPIEndpoint.
        super(System.getProperty("routeradar.labels.url", "http://xlapi.media.example/"));
        api = getDefaultRetrofit().create(XLAPIEndpoint.class);
        params = new AnalyticsDimensions();
        labels = LabelRepository.getInstance();
        // The constructor runs when the class is initialised and also loads LabelRepository from
        // SharedPreferences, so RouteradarApplication.context must be set before this class is
        // first touched.
        googleAnalytics = GoogleAnalytics.getInstance(RouteradarApplication.context);
        tracker = googleAnalytics.newTracker(R.xml.global_tracker);
    }

    public AnalyticsDimensions getParams() {
        return params;
    }

    /**
     * Returns every entry from buildParams, or none when the view or its name is null, then pos
     * and creative; ai is written last, as the DFP ai label or an empty string when there is none.
     */
    public Bundle buildBundle(PageView view) {
        Bundle bundle = new Bundle();
        Map<String, String> dfp = LabelRepository.getInstance().getDfpLabels();
        // An empty prefix leaves the keys unprefixed; the DFP labels are merged after the fixed
        // keys, so a label with the same name replaces a fixed value.
        HashMap<String, String> map = buildParams(view, "", labels.getDfpLabels());
        if(map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        bundle.putString("pos", "mbanner1");
        bundle.putString("creative", "simple");
        if(dfp.containsKey("ai")) {
            bundle.putString("ai", dfp.get("ai"));
        } else {
            bundle.putString("ai","");
        }
        return bundle;
    }

    /**
     * Returns null when the view or its name is null; otherwise each fixed key gets the prefix,
     * while custom keys are copied without it and overwrite any fixed key of the same name.
     */
    private HashMap<String, String> buildParams(PageView view, String prefix,
                                                Map<String, String> custom) {
        if (view == null) {
            return null;
        }
        String pvName = view.getName();
        if (pvName == null) {
            return null;
        }

        HashMap<String, String> result = new HashMap<>();

        result.put(prefix + "context", "");
        result.put(prefix + "device", "phone");
        result.put(prefix + "os", "android");
        result.put(prefix + "settings", "");

        AppInfo info = new AppInfo(MainApplication.context);
        result.put(prefix + "appversion", info.getVersionName(false));

        Location location = RouteradarApplication.sessionState.getLastLocation();
        if(location != null) {
            // Locale.US keeps a dot as decimal separator, so latitude 52.1 becomes 52.100000;
            // without a location both values are the string 0.
            String latString = String.format(Locale.US, "%.6f", location.getLatitude());
            String lonString = String.format(Locale.US, "%.6f", location.getLongitude());
            result.put(prefix + "lns", latString);
            result.put(prefix + "lew", lonString);
        }else{
            result.put(prefix + "lns", "0");
            result.put(prefix + "lew", "0");
        }

        // With app name routeradar and a view named radar, nav becomes routeradar.radar.
        String nav = String.format(UiUtils.getDutchLocale(), "%s.%s", params.getAppName(), pvName);
        result.put(prefix + "nav", nav);
        result.put(prefix + "zender", params.getChannel());
        result.put(prefix + "seizoen", params.getSeason());
        result.put(prefix + "source", params.getSource());
        result.put(prefix + "neerslag", params.getPrecipitation());
        result.put(prefix + "temp", params.getTemperature());
        result.put(prefix + "wind", params.getWind());
        result.put(prefix + "svod", "");
        result.put(prefix + "type", view.getType());
        result.put(prefix + "userid", "");

        if (custom != null) {
            for (Map.Entry<String, String> entry : custom.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * A pending skip is consumed even when the view turns out invalid, so it never carries over to
     * a later call.
     */
    public void trackScreen(PageView view) {
        if (consumeSkip()) {
            return;
        }

        if (!PageView.isValid(view)) {
            return;
        }

        // An article view named laadscherm is sent as screen name laadscherm.article.
        tracker.setScreenName(view.getName() + '.' + view.getType());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void flush() {
    }

    public void skipNextScreen() {
        skipNextView = true;
    }

    /**
     * Returns true at most once per pending skip and clears the flag; several skipNextScreen calls
     * before a screen still skip only one.
     */
    private boolean consumeSkip() {
        if (skipNextView) {
            skipNextView = false;
            return true;
        }
        return false;
    }
}

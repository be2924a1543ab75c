/*
 * Holds application settings whose @Expose fields are filled by Gson, and hands them out through
 * getters that fall back to built-in defaults whenever a field is null. Most getters read only
 * their own field, but some derive values: normalized API URLs, the next sunrise or sunset
 * instant, zoom levels by speed or road type, report levels per map zoom, and sorted speed lists
 * parsed from comma-separated text. Tile cache freshness needs an order of calls: a newly loaded
 * instance must get prepare(lastKnownConfig) before getMinimumCachedTileTimestamp is read, so that
 * tile-update bookkeeping carries over from the previous instance.
 */
package nl.elletec.routeradar.net.config;

import android.text.format.DateUtils;

import com.zaltaro.model.content.impl.ModelItemImpl;
import com.google.gson.annotations.Expose;
import com.zentatec.ngx.navigation.SKZoomLevelConfiguration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.net.reports.Report;

public class Config extends ModelItemImpl {

    public static final String ROUTERADAR_WEBSITE_ADS_PATH = "/routeradar/adverteren/";
    public static final String ROUTERADAR_WEBSITE_FAQ_PATH = "/routeradar/faq";

    /**
     * Fallback values; each nullable field below is paired with one of these in its getter, so a
     * field missing from the serialized data behaves as if it held the default.
     */
    private static final int DEFAULT_TILE_SERVER_MIN_ZOOMLEVEL = 7;
    private static final int DEFAULT_TILE_SERVER_MAX_ZOOMLEVEL = 16;

    private static final String DEFAULT_TILE_SERVER_BASE_URL_DN = "http://tiles.roadmap.example/v2/maptilesday/";
    private static final String DEFAULT_TILE_SERVER_BASE_URL_DS = "http://tiles.roadmap.example/v2/maptilesday180/";

    private static final String DEFAULT_TILE_SERVER_BASE_URL_NN = "http://tiles.roadmap.example/v2/maptilesnight/";
    private static final String DEFAULT_TILE_SERVER_BASE_URL_NS = "http://tiles.roadmap.example/v2/maptilesnight180/";

    public static final float DEFAULT_TILE_BOUNDING_BOX_NORTH = 54.763f;
    public static final float DEFAULT_TILE_BOUNDING_BOX_EAST  =  9.866f;
    public static final float DEFAULT_TILE_BOUNDING_BOX_SOUTH = 49.468f;
    public static final float DEFAULT_TILE_BOUNDING_BOX_WEST  =  1.802f;

    /**
     * Distances are in meters and delays in seconds, as the trailing unit comments state; the
     * getters return them unchanged.
     */
    private static final float DEFAULT_REPORT_FEEDBACK_RADIUS          = 500.0f; // m

    private static final float DEFAULT_REPORT_NOTIFICATION_DISTANCE    = 500.0f; // m
    private static final float DEFAULT_REPORT_NOTIFICATION_DISTANCE_ROAD_TYPE_A = 500.0f; // m
    private static final float DEFAULT_REPORT_NOTIFICATION_DISTANCE_ROAD_TYPE_N = 300.0f; // m
    private static final float DEFAULT_REPORT_NOTIFICATION_DISTANCE_ROAD_TYPE_O = 150.0f; // m
    private static final float DEFAULT_REPORT_NOTIFICATION_SUSPEND_DISTANCE = 500.0f; // m
    private static final float DEFAULT_REPORT_NOTIFICATION_SUSPEND_DELAY   = 900.0f; // s

    private static final float DEFAULT_PREDICTION_FEEDBACK_RADIUS        = 50.0f; // m
    private static final float DEFAULT_PREDICTION_DISMISS_DELAY_COUNTRY  = 10.0f; // s
    private static final float DEFAULT_PREDICTION_DISMISS_DELAY_REGION   = 10.0f; // s

    /**
     * Already in milliseconds, unlike the seconds-based observationNewDisplayDuration field, which
     * getObservationNewDisplayDuration converts.
     */
    private static final long DEFAULT_OBSERVATION_NEW_DISPLAY_DURATION  = 60000; // ms
    /**
     * Comma-separated speed lists, parsed and sorted by getObservationMaxSpeeds on every call.
     */
    private static final String DEFAULT_OBSERVATION_MAX_SPEEDS_ROAD_TYPE_A = "80,90,100,120,130"; // km/h
    private static final String DEFAULT_OBSERVATION_MAX_SPEEDS_ROAD_TYPE_N = "50,60,70,80,90,100"; // km/h
    private static final String DEFAULT_OBSERVATION_MAX_SPEEDS_ROAD_TYPE_O =      "30,40,50,60,70"; // km/h

    /**
     * The trailing literal Z is required, because getNextDateForTimePart parses with a pattern
     * that ends in 'Z'.
     */
    private static final String DEFAULT_TIME_SUNRISE = "06:30:00Z";
    private static final String DEFAULT_TIME_SUNSET  = "16:15:00Z";

    private static final int DEFAULT_MAP_ICON_MIN_ZOOMLEVEL_REPORT_JAM  = 10;
    private static final int DEFAULT_MAP_ICON_MIN_ZOOMLEVEL_REPORT      =  0;

    /**
     * The zoomlevelMode value is compared against these; only ZOOMLEVEL_MODE_SPEED enables
     * getZoomlevelForSpeed.
     */
    private static final String ZOOMLEVEL_MODE_ROAD_TYPE = "road-type";
    private static final String ZOOMLEVEL_MODE_SPEED = "speed";
    private static final String DEFAULT_ZOOMLEVEL_MODE = ZOOMLEVEL_MODE_SPEED;

    private static final int DEFAULT_ZOOMLEVEL_ROAD_TYPE_A = 13;
    private static final int DEFAULT_ZOOMLEVEL_ROAD_TYPE_N = 14;
    private static final int DEFAULT_ZOOMLEVEL_ROAD_TYPE_O = 15;

    private static final int DEFAULT_ZOOMLEVEL_SPEED_FAST   = 15;
    private static final int DEFAULT_ZOOMLEVEL_SPEED_MEDIUM = 16;
    private static final int DEFAULT_ZOOMLEVEL_SPEED_SLOW   = 16;

    /**
     * Each threshold exists in two units that must agree: getZoomlevelForSpeed uses the m/s
     * values, and getZoomLevelConfigurations uses the km/h values. 90 km/h ÷ 3.6 = 25 m/s and 70
     * km/h ÷ 3.6 ≈ 19.444445 m/s.
     */
    private static final float DEFAULT_SPEED_THRESHOLD_FAST_IN_KMH             = 90f;              // km/h
    private static final float DEFAULT_SPEED_THRESHOLD_FAST_IN_METERS_PER_SEC  = 25.00f;           // m/s
    private static final float DEFAULT_SPEED_THRESHOLD_MEDIUM_IN_KMH           = 70f;              // km/h
    private static final float DEFAULT_SPEED_THRESHOLD_MEDIUM_IN_METERS_PER_SEC = 19.444445f;       // m/s

    /**
     * Shared fixed-size lists returned directly by getReportLevels, so every caller sees the same
     * instances; set() would change them for all callers, and add() throws
     * UnsupportedOperationException.
     */
    private static final List<Integer> REPORT_LEVELS_8_11_12 = Arrays.asList(8, 11, 12);
    private static final List<Integer> REPORT_LEVELS_8_10    = Arrays.asList(8, 10);
    private static final List<Integer> REPORT_LEVELS_8_9     = Arrays.asList(8, 9);
    private static final List<Integer> REPORT_LEVELS_8       = Arrays.asList(8);
    private static final List<Integer> REPORT_LEVELS_7       = Arrays.asList(7);
    private static final List<Integer> REPORT_LEVELS_6       = Arrays.asList(6);

    public static String[] PRIMARY_ROAD_NUMBERS = {"A1", "A2", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "A12", "A13", "A15", "A16", "A17", "A18", "A20", "A22", "A27", "A28", "A29", "A30", "A31", "A32", "A35", "A37", "A38", "A44", "A50", "A58", "A59", "A65", "A67", "A73", "A74", "A76", "A77", "A79", "A200", "A205", "A256", "A270", "A325", "A326", "A348"};
    public static String[] SECONDARY_ROAD_NUMBERS = {"N1" ,  "N2", "N3", "N7", "N8", "N9", "N11", "N12", "N14", "N15", "N18" , "N30", "N31", "N32", "N33", "N34", "N35", "N36", "N44", "N46", "N48", "N50", "N57", "N58", "N59", "N60", "N61", "N62", "N65", "N69", "N71", "N74", "N76", "N77", "N78", "N79", "N99", "N101", "N111", "N117", "N119", "N123", "N125", "N133", "N135", "N138", "N139", "N146", "N196", "N197", "N198", "N199", "N200", "N201", "N202", "N203", "N204", "N205", "N206", "N207", "N208", "N209", "N210", "N211", "N212", "N213", "N214", "N215", "N216", "N217", "N218", "N219", "N220", "N221", "N222", "N223", "N224", "N225", "N226", "N227", "N228", "N229", "N230", "N231", "N232", "N233", "N234", "N235", "N236", "N237", "N238", "N239", "N240", "N241", "N242", "N243", "N244", "N245", "N246", "N247", "N248", "N249", "N250", "N251", "N252", "N253", "N254", "N255", "N256", "N257", "N258", "N259", "N260", "N260A", "N261", "N262", "N263", "N264", "N265", "N266", "N267", "N268", "N269", "N270", "N271", "N272", "N273", "N274", "N275", "N276", "N277", "N278", "N279", "N280", "N281", "N282", "N283", "N284", "N285", "N286", "N287", "N288", "N289", "N290", "N291", "N292", "N293", "N294", "N295", "N296", "N297", "N298", "N299", "N300", "N301", "N302", "N303", "N304", "N305", "N306", "N307", "N308", "N309", "N310", "N311", "N312", "N313", "N314", "N315", "N316", "N317", "N318", "N319", "N320", "N321", "N322", "N323", "N324", "N325", "N326", "N327", "N329", "N330", "N331", "N332", "N333", "N334", "N335", "N336", "N337", "N338", "N339", "N340", "N341", "N342", "N343", "N344", "N345", "N346", "N347", "N348", "N349", "N350", "N351", "N352", "N353", "N354", "N355", "N356", "N357", "N358", "N359", "N360", "N361", "N362", "N363", "N366", "N367", "N368", "N369", "N370", "N371", "N372", "N373", "N374", "N375", "N376", "N377", "N379", "N381", "N382", "N383", "N384", "N385", "N386", "N387", "N388", "N389", "N390", "N391", "N393", "N394", "N395", "N396", "N397", "N398", "N401", "N402", "N403", "N405", "N408", "N409", "N410", "N411", "N412", "N413", "N414", "N415", "N416", "N417", "N418", "N419", "N423", "N440", "N441", "N442", "N443", "N444", "N445", "N446", "N447", "N448", "N449", "N450", "N451", "N452", "N453", "N454", "N455", "N456", "N458", "N459", "N460", "N461", "N462", "N463", "N464", "N465", "N466", "N467", "N468", "N469", "N470", "N471", "N472", "N474", "N475", "N476", "N477", "N478", "N479", "N480", "N481", "N482", "N484", "N487", "N488", "N489", "N490", "N491", "N492", "N493", "N494", "N495", "N496", "N497", "N498", "N501", "N502", "N503", "N504", "N505", "N506", "N507", "N508", "N509", "N510", "N511", "N512", "N513", "N514", "N515", "N516", "N517", "N518", "N519", "N520", "N521", "N522", "N523", "N524", "N525", "N526", "N527", "N552", "N554", "N556", "N560", "N562", "N564", "N570", "N571", "N572", "N580", "N581", "N582", "N583", "N584", "N590", "N595", "N598", "N602", "N603", "N604", "N605", "N606", "N607", "N608", "N610", "N612", "N613", "N615", "N616", "N617", "N618", "N619", "N620", "N622", "N624", "N625", "N626", "N627", "N628", "N629", "N630", "N631", "N632", "N633", "N634", "N637", "N638", "N639", "N640", "N641", "N648", "N651", "N652", "N653", "N654", "N655", "N656", "N657", "N658", "N659", "N660", "N661", "N662", "N663", "N664", "N665", "N666", "N667", "N668", "N669", "N670", "N671", "N672", "N673", "N674", "N675", "N676", "N681", "N682", "N683", "N684", "N685", "N686", "N689", "N690", "N691", "N692", "N701", "N702", "N704", "N705", "N706", "N707", "N708", "N709", "N710", "N711", "N712", "N713", "N714", "N715", "N716", "N717", "N718", "N719", "N720", "N731", "N732", "N733", "N734", "N735", "N736", "N737", "N738", "N739", "N740", "N741", "N742", "N743", "N744", "N745", "N746", "N747", "N748", "N749", "N750", "N751", "N752", "N753", "N754", "N755", "N756", "N757", "N758", "N759", "N760", "N761", "N762", "N763", "N764", "N765", "N766", "N768", "N781", "N782", "N783", "N784", "N785", "N786", "N787", "N788", "N789", "N790", "N791", "N792", "N793", "N794", "N795", "N796", "N797", "N798", "N800", "N801", "N802", "N803", "N804", "N805", "N806", "N810", "N811", "N812", "N813", "N814", "N815", "N816", "N817", "N818", "N819", "N820", "N821", "N822", "N823", "N824", "N825", "N826", "N830", "N831", "N832", "N833", "N834", "N835", "N836", "N837", "N838", "N839", "N840", "N841", "N842", "N843", "N844", "N845", "N846", "N847", "N848", "N851", "N852", "N853", "N854", "N855", "N858", "N860", "N862", "N863", "N865", "N910", "N913", "N915", "N917", "N962", "N963", "N964", "N966", "N967", "N968", "N969", "N972", "N973", "N978", "N979", "N980", "N981", "N982", "N983", "N984", "N985", "N986", "N987", "N988", "N989", "N990", "N991", "N992", "N993", "N994", "N995", "N996", "N997", "N998", "N999"};

    /**
     * Filled from the application context's package name when an instance is constructed, so that
     * static context must already exist.
     */
    @Expose
    private String appId = RouteradarApplication.context.getPackageName();

    @Expose
    private String apiBaseUrl;

    @Expose
    private String apiBaseUrlDrive;

    @Expose
    private String apiBaseUrlDevices;

    @Expose
    private String apiBaseUrlLocations;

    @Expose
    private String apiBaseUrlOauth2;

    @Expose
    private String apiBaseUrlReports;

    @Expose
    private String apiBaseUrlUsers;

    /**
     * Boxed types let an absent value stay null, which selects the DEFAULT constant in the getter
     * instead of 0.
     */
    @Expose
    private Integer tileServerMinZoomlevel;

    @Expose
    private Integer tileServerMaxZoomlevel;

    /**
     * The tile-update time supplied with the settings; prepare compares it with the last one seen
     * to decide whether cached tiles become stale.
     */
    @Expose
    private Date tileServerUpdateTimestamp;

    @Expose
    private Date _lastTileServerUpdateTimestamp;
    @Expose
    private Date _actualTileServerUpdateTimestamp;

    /**
     * Read positionally as west, south, east, north by getTileServerBoundingBox.
     */
    @Expose
    private List<Float> tileServerBbox;

    @Expose
    private Float reportFeedbackRadius; // m

    @Expose
    private Float reportNotificationDistance; // m

    @Expose
    private Float reportNotificationDistanceRoadTypeA; // m

    @Expose
    private Float reportNotificationDistanceRoadTypeN; // m

    @Expose
    private Float reportNotificationDistanceRoadTypeO; // m

    @Expose
    private Float reportNotificationSuspendDistance; // m

    @Expose
    private Float reportNotificationSuspendDelay; // s

    @Expose
    private Float predictionFeedbackRadius; // m

    @Expose
    private Float predictionDismissDelayCountry; // s

    @Expose
    private Float predictionDismissDelayRegion; // s

    /**
     * Only a time of day; getNextDateForTimePart attaches today's UTC date to it.
     */
    @Expose
    private String timeSunrise; // HH:mm:ssZ in UTC/ISO8601

    @Expose
    private String timeSunset; // HH:mm:ssZ in UTC/ISO8601

    /**
     * Null means DEFAULT_ZOOMLEVEL_MODE, which is speed mode.
     */
    @Expose
    private String zoomlevelMode;

    @Expose
    private Integer zoomlevelSpeedFast;

    @Expose
    private Integer zoomlevelSpeedMedium;

    @Expose
    private Integer zoomlevelSpeedSlow;

    @Expose
    private Integer zoomlevelRoadTypeA;

    @Expose
    private Integer zoomlevelRoadTypeN;

    @Expose
    private Integer zoomlevelRoadTypeO;

    /**
     * In seconds, unlike the millisecond value its getter returns.
     */
    @Expose
    private Float observationNewDisplayDuration;

    /**
     * Free-form comma-separated text; entries that don't parse as numbers are dropped at read
     * time.
     */
    @Expose
    private String observationMaxSpeedsRoadTypeA;

    @Expose
    private String observationMaxSpeedsRoadTypeN;

    @Expose
    private String observationMaxSpeedsRoadTypeO;

    @Expose
    private Integer mapIconMinZoomlevelReportJam;

    @Expose
    private String platform = "android";

    @Expose
    private String version = "4.0.5";

    private SKZoomLevelConfiguration[] _zoomLevelConfigurations;

    /**
     * Uses the built-in URL when none is set and always returns it with a trailing slash, so
     * callers can append relative paths directly.
     */
    public String getApiBaseUrl() {
        return getNormalizedApiUrl(apiBaseUrl != null ? apiBaseUrl : "https://api.roadmap.example/api/v1/");
    }

    /**
     * Each service-specific URL falls back to the general base URL. Normalizing again is harmless,
     * since a URL that already ends in "/" is returned as is.
     */
    public String getApiBaseUrlDrive() {
        return getNormalizedApiUrl(apiBaseUrlDrive != null ? apiBaseUrlDrive : getApiBaseUrl());
    }

    public String getApiBaseUrlDevices() {
        return getNormalizedApiUrl(apiBaseUrlDevices != null ? apiBaseUrlDevices : getApiBaseUrl());
    }

    public String getApiBaseUrlLocations() {
        return getNormalizedApiUrl(apiBaseUrlLocations != null ? apiBaseUrlLocations : getApiBaseUrl());
    }

    public String getApiBaseUrlOAuth2() {
        return getNormalizedApiUrl(apiBaseUrlOauth2 != null ? apiBaseUrlOauth2 : getApiBaseUrl());
    }

    public String getApiBaseUrlReports() {
        return getNormalizedApiUrl(apiBaseUrlReports != null ? apiBaseUrlReports : getApiBaseUrl());
    }

    public String getApiBaseUrlUsers() {
        return getNormalizedApiUrl(apiBaseUrlUsers != null ? apiBaseUrlUsers : getApiBaseUrl());
    }

    private String getNormalizedApiUrl(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public int getTileServerMinZoomlevel() {
        return tileServerMinZoomlevel != null ? tileServerMinZoomlevel : DEFAULT_TILE_SERVER_MIN_ZOOMLEVEL;
    }

    public int getTileServerMaxZoomlevel() {
        return tileServerMaxZoomlevel != null ? tileServerMaxZoomlevel : DEFAULT_TILE_SERVER_MAX_ZOOMLEVEL;
    }

    /**
     * Cached tiles older than this are treated as outdated. 0 means none have been invalidated,
     * which is the case until prepare has recorded a newer tile-server update.
     */
    public long getMinimumCachedTileTimestamp() {
        return _actualTileServerUpdateTimestamp == null ? 0 : _actualTileServerUpdateTimestamp.getTime();
    }

    /**
     * Reconciles tile-update bookkeeping with the previous instance. Example: the last update seen
     * was 10:00 and this instance says 12:00, so _last becomes 12:00 and _actual becomes now. If
     * the next instance again says 12:00, before() is false and the earlier _actual is kept, so
     * tiles are not invalidated twice.
     */
    public void prepare(Config lastKnownConfig) {
        // Without a supplied update time, the bookkeeping fields keep whatever values were
        // deserialized and nothing is carried over.
        if (tileServerUpdateTimestamp == null) {
            // Timestamps not configured
            return;
        }
        // The private getters of lastKnownConfig are reachable because it is the same class. A
        // null lastKnownConfig (first run) leaves the fields as loaded.
        if (lastKnownConfig != null) {
            _lastTileServerUpdateTimestamp = lastKnownConfig.getLastTileServerUpdateTimestamp();
            _actualTileServerUpdateTimestamp = lastKnownConfig.getActualTileServerUpdateTimestamp();
        }
        // Strictly newer only; an equal timestamp keeps the prior _actual value.
        if (_lastTileServerUpdateTimestamp == null ||
            _lastTileServerUpdateTimestamp.before(tileServerUpdateTimestamp)) {
                _lastTileServerUpdateTimestamp = tileServerUpdateTimestamp;
                _actualTileServerUpdateTimestamp = new Date();
        }
    }

    private Date getActualTileServerUpdateTimestamp() {
        return _actualTileServerUpdateTimestamp;
    }

    private Date getLastTileServerUpdateTimestamp() {
        return _lastTileServerUpdateTimestamp;
    }

    /**
     * Fills the box from the list in west, south, east, north order and keeps defaults for any
     * missing trailing entries. Example: [3.0, 50.0] yields west 3.0 and south 50.0, with the
     * default east and north. Entries beyond four are ignored.
     */
    public BoundingBoxE6 getTileServerBoundingBox() {
        Float west  = DEFAULT_TILE_BOUNDING_BOX_WEST;
        Float south = DEFAULT_TILE_BOUNDING_BOX_SOUTH;
        Float east  = DEFAULT_TILE_BOUNDING_BOX_EAST;
        Float north = DEFAULT_TILE_BOUNDING_BOX_NORTH;
        if (tileServerBbox != null) {
            int len = tileServerBbox.size();
            if (0 < len) {
                west = tileServerBbox.get(0);
                if (1 < len) {
                    south = tileServerBbox.get(1);
                    if (2 < len) {
                        east = tileServerBbox.get(2);
                        if (3 < len) {
                            north = tileServerBbox.get(3);
                        }
                    }
                }
            }
        }

        // BoundingBoxE6 takes its arguments in north, east, south, west order, the reverse of the
        // list order.
        return new BoundingBoxE6(north, east, south, west);
    }

    public float getReportFeedbackRadius() {
        return reportFeedbackRadius != null ? reportFeedbackRadius : DEFAULT_REPORT_FEEDBACK_RADIUS;
    }

    /**
     * Maps each road type to its distance and falls back to the general distance for any other
     * constant. roadType must be non-null, since switching on a null enum throws
     * NullPointerException.
     */
    public float getReportNotificationDistance(Report.RoadType roadType) {
        switch (roadType) {
            case RoadTypePrimary:   return getReportNotificationDistanceRoadTypeA();
            case RoadTypeSecondary: return getReportNotificationDistanceRoadTypeN();
            case RoadTypeOther:     return getReportNotificationDistanceRoadTypeO();
            default:                return getReportNotificationDistance();
        }
    }

    public float getReportNotificationDistance() {
        return reportNotificationDistance != null ? reportNotificationDistance : DEFAULT_REPORT_NOTIFICATION_DISTANCE;
    }

    public float getReportNotificationDistanceRoadTypeA() {
        return reportNotificationDistanceRoadTypeA != null ? reportNotificationDistanceRoadTypeA : DEFAULT_REPORT_NOTIFICATION_DISTANCE_ROAD_TYPE_A;
    }

    public float getReportNotificationDistanceRoadTypeN() {
        return reportNotificationDistanceRoadTypeN != null ? reportNotificationDistanceRoadTypeN : DEFAULT_REPORT_NOTIFICATION_DISTANCE_ROAD_TYPE_N;
    }

    public float getReportNotificationDistanceRoadTypeO() {
        return reportNotificationDistanceRoadTypeO != null ? reportNotificationDistanceRoadTypeO : DEFAULT_REPORT_NOTIFICATION_DISTANCE_ROAD_TYPE_O;
    }

    public float getReportNotificationSuspendDelay() {
        return reportNotificationSuspendDelay != null ? reportNotificationSuspendDelay : DEFAULT_REPORT_NOTIFICATION_SUSPEND_DELAY;
    }

    public float getReportNotificationSuspendDistance() {
        return reportNotificationSuspendDistance != null ? reportNotificationSuspendDistance : DEFAULT_REPORT_NOTIFICATION_SUSPEND_DISTANCE;
    }

    public float getPredictionFeedbackRadius() {
        return predictionFeedbackRadius != null ? predictionFeedbackRadius : DEFAULT_PREDICTION_FEEDBACK_RADIUS;
    }

    public float getPredictionDismissDelayCountry() {
        return predictionDismissDelayCountry != null ? predictionDismissDelayCountry : DEFAULT_PREDICTION_DISMISS_DELAY_COUNTRY;
    }

    public float getPredictionDismissDelayRegion() {
        return predictionDismissDelayRegion != null ? predictionDismissDelayRegion : DEFAULT_PREDICTION_DISMISS_DELAY_REGION;
    }

    private String getTimeSunrise() {
        return timeSunrise != null ? timeSunrise : DEFAULT_TIME_SUNRISE;
    }

    public Date nextSunrise() {
        return getNextDateForTimePart(getTimeSunrise());
    }

    private String getTimeSunset() {
        return timeSunset != null ? timeSunset : DEFAULT_TIME_SUNSET;
    }

    public Date nextSunset() {
        return getNextDateForTimePart(getTimeSunset());
    }

    /**
     * Returns the next occurrence of the given UTC time of day. Today's UTC date is formatted and
     * joined with the time part, for example "…T16:15:00Z". That instant is parsed in UTC, and if
     * it is already past it is moved one day ahead. Example: at 18:00 UTC, a sunset of 16:15:00Z
     * gives tomorrow at 16:15 UTC.
     */
    private Date getNextDateForTimePart(String timePart) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        String dateString = df.format(now);

        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTimePart = null;
        try {
            // The 'Z' is matched as a literal, so a time part lacking it, or using another offset
            // form, fails to parse.
            dateTimePart = df.parse(dateString + "T" + timePart);
        } catch (ParseException ex) {
            // On an unparseable time, the epoch is used; since now is later, the result becomes
            // the epoch plus one day, which is always in the past.
            dateTimePart = new Date(0);
        }
        // Adding a fixed 24 hours is exact here because UTC has no daylight-saving shifts.
        if (now.compareTo(dateTimePart) > 0) {
            dateTimePart = new Date(dateTimePart.getTime() + DateUtils.DAY_IN_MILLIS);
        }
        return dateTimePart;
    }

    /**
     * Zoom 14–17 gives [8, 11, 12], 12–13 gives [8, 10], 11 gives [8, 9], 10 gives [8], and 8–9
     * gives [7]. Every other value, including anything above 17 or below 8, gives [6].
     */
    public List<Integer> getReportLevels(int zoomlevel) {
        switch (zoomlevel) {
            case 17:
            case 16:
            case 15:
            case 14: return REPORT_LEVELS_8_11_12;
            case 13:
            case 12: return REPORT_LEVELS_8_10;
            case 11: return REPORT_LEVELS_8_9;
            case 10: return REPORT_LEVELS_8;
            case  9:
            case  8: return REPORT_LEVELS_7;
            default: return REPORT_LEVELS_6;
        }
    }

    private String getZoomlevelMode () {
        return zoomlevelMode != null ? zoomlevelMode : DEFAULT_ZOOMLEVEL_MODE;
    }

    public int getZoomlevelRoadTypeA() {
        return zoomlevelRoadTypeA != null ? zoomlevelRoadTypeA : DEFAULT_ZOOMLEVEL_ROAD_TYPE_A;
    }

    public int getZoomlevelRoadTypeN() {
        return zoomlevelRoadTypeN != null ? zoomlevelRoadTypeN : DEFAULT_ZOOMLEVEL_ROAD_TYPE_N;
    }
    public int getZoomlevelRoadTypeO() {
        return zoomlevelRoadTypeO != null ? zoomlevelRoadTypeO : DEFAULT_ZOOMLEVEL_ROAD_TYPE_O;
    }

    /**
     * Only exact "A" and "N" select their own levels. Any other string, including null, gets the
     * road type O level.
     */
    public int getZoomlevelForRoadType(String roadType) {
        if ("A".equals(roadType)) {
            return getZoomlevelRoadTypeA();
        }
        if ("N".equals(roadType)) {
            return getZoomlevelRoadTypeN();
        }
        return getZoomlevelRoadTypeO();
    }

    public int getZoomlevelSpeedFast() {
        return zoomlevelSpeedFast != null ? zoomlevelSpeedFast : DEFAULT_ZOOMLEVEL_SPEED_FAST;
    }

    public int getZoomlevelSpeedMedium() {
        return zoomlevelSpeedMedium != null ? zoomlevelSpeedMedium : DEFAULT_ZOOMLEVEL_SPEED_MEDIUM;
    }

    public int getZoomlevelSpeedSlow() {
        return zoomlevelSpeedSlow != null ? zoomlevelSpeedSlow : DEFAULT_ZOOMLEVEL_SPEED_SLOW;
    }

    /**
     * Returns -1 when the mode is not speed mode, so callers must treat -1 as no speed-based zoom.
     * Comparisons are strict and use the default thresholds, not configured ones. Example: 30 m/s
     * gives fast, 20 m/s gives medium, and exactly 25 m/s gives medium.
     */
    public int getZoomlevelForSpeed(float metersPerSecond) {
        if (!ZOOMLEVEL_MODE_SPEED.equals(getZoomlevelMode())) {
            return -1;
        }
        if (metersPerSecond > DEFAULT_SPEED_THRESHOLD_FAST_IN_METERS_PER_SEC) {
            return getZoomlevelSpeedFast();
        }
        if (metersPerSecond > DEFAULT_SPEED_THRESHOLD_MEDIUM_IN_METERS_PER_SEC) {
            return getZoomlevelSpeedMedium();
        }
        return getZoomlevelSpeedSlow();
    }

    /**
     * Bands in km/h: 0–70 slow, 70–90 medium, 90 and up fast. The array is built on the first call
     * from the zoom levels current at that time, so later changes to those fields do not affect
     * it. It ignores zoomlevelMode.
     */
    public SKZoomLevelConfiguration[] getZoomLevelConfigurations() {
        if (_zoomLevelConfigurations == null) {
            _zoomLevelConfigurations = new SKZoomLevelConfiguration[] {
                    new SKZoomLevelConfiguration(0.0f,                             DEFAULT_SPEED_THRESHOLD_MEDIUM_IN_KMH, getZoomlevelSpeedSlow()),
                    new SKZoomLevelConfiguration(DEFAULT_SPEED_THRESHOLD_MEDIUM_IN_KMH, DEFAULT_SPEED_THRESHOLD_FAST_IN_KMH, getZoomlevelSpeedMedium()),
                    new SKZoomLevelConfiguration(DEFAULT_SPEED_THRESHOLD_FAST_IN_KMH,   Float.MAX_VALUE,                      getZoomlevelSpeedFast())
            };
        }
        return _zoomLevelConfigurations;
    }

    /**
     * Converts the seconds-based field to milliseconds with rounding. Example: 1.5 gives 1500,
     * while the default is already 60000 ms.
     */
    public long getObservationNewDisplayDuration() {
        return observationNewDisplayDuration != null ? Math.round(observationNewDisplayDuration * 1000) : DEFAULT_OBSERVATION_NEW_DISPLAY_DURATION;
    }

    /**
     * Splits on commas, trims each entry, skips entries that don't parse, and sorts ascending;
     * duplicates are kept. Example: "90, x,80" gives [80.0, 90.0]. An empty string yields one
     * empty field that fails to parse, so the result is an empty list.
     */
    private List<Float> getObservationMaxSpeeds(String value) {
        String[] fields = value.split(",");
        List<Float> speeds = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            try {
                speeds.add(Float.valueOf(fields[i].trim()));
            } catch (NumberFormatException ex) {
                // ignore
            }
        }
        // Sorted regardless of input order, so callers can rely on ascending speeds.
        Collections.sort(speeds);
        return speeds;
    }

    public List<Float> getObservationMaxSpeedsRoadTypeA() {
        return getObservationMaxSpeeds(observationMaxSpeedsRoadTypeA != null ? observationMaxSpeedsRoadTypeA : DEFAULT_OBSERVATION_MAX_SPEEDS_ROAD_TYPE_A);
    }

    public List<Float> getObservationMaxSpeedsRoadTypeN() {
        return getObservationMaxSpeeds(observationMaxSpeedsRoadTypeN != null ? observationMaxSpeedsRoadTypeN : DEFAULT_OBSERVATION_MAX_SPEEDS_ROAD_TYPE_N);
    }

    public List<Float> getObservationMaxSpeedsRoadTypeO() {
        return getObservationMaxSpeeds(observationMaxSpeedsRoadTypeO != null ? observationMaxSpeedsRoadTypeO : DEFAULT_OBSERVATION_MAX_SPEEDS_ROAD_TYPE_O);
    }

    /**
     * Merges all three lists through a set, so shared speeds appear once, then sorts. With the
     * defaults this gives 30, 40, 50, 60, 70, 80, 90, 100, 120, 130.
     */
    public List<Float> getObservationMaxSpeedsRoadTypeAny() {
        Set<Float> speeds = new HashSet<>();
        speeds.addAll(getObservationMaxSpeedsRoadTypeA());
        speeds.addAll(getObservationMaxSpeedsRoadTypeN());
        speeds.addAll(getObservationMaxSpeedsRoadTypeO());
        List<Float> speedsSorted = new ArrayList<>(speeds);
        Collections.sort(speedsSorted);
        return speedsSorted;
    }

    /**
     * Unlike getZoomlevelForRoadType, a null road type here returns the merged list of all types
     * rather than the O list. Any unmatched non-null string still gives O.
     */
    public List<Float> getObservationMaxSpeedsRoadType(String roadType) {
        if (roadType == null) {
            return getObservationMaxSpeedsRoadTypeAny();
        }
        if ("A".equals(roadType)) {
            return getObservationMaxSpeedsRoadTypeA();
        }
        if ("N".equals(roadType)) {
            return getObservationMaxSpeedsRoadTypeN();
        }
        return getObservationMaxSpeedsRoadTypeO();
    }

    /**
     * Joins the resource-defined scheme and host with "://", then appends path unchanged, so path
     * should start with "/". Requires the static application context to be set.
     */
    public static String getWebsiteURLForPath(String path) {
        return RouteradarApplication.context.getString(R.string.website_uri_scheme) +
               "://" +
               RouteradarApplication.context.getString(R.string.website_uri_host) +
               path;
    }
    public static String getRouteradarFaqURL() {
        return getWebsiteURLForPath(Config.ROUTERADAR_WEBSITE_FAQ_PATH);
    }

    /**
     * Only report types for which isOrWithin(RoadJam) is true use the configurable minimum zoom,
     * default 10; all others use 0, meaning they are shown at any zoom level.
     */
    public int getMapIconMinZoomlevelReportType(Report.ReportType reportType) {
        if (reportType.isOrWithin(Report.ReportType.RoadJam)) {
            return getMapIconMinZoomlevelReportTrafficJam();
        }
        return DEFAULT_MAP_ICON_MIN_ZOOMLEVEL_REPORT;
    }

    private int getMapIconMinZoomlevelReportTrafficJam() {
        return mapIconMinZoomlevelReportJam != null ? mapIconMinZoomlevelReportJam : DEFAULT_MAP_ICON_MIN_ZOOMLEVEL_REPORT_JAM;
    }

    public static String getRouteradarAdsURL() {
        return "https://www.broadcaster.example/adverterenbij";
    }

    /**
     * Fixed intervals in milliseconds that no field can override: 1 minute here and 15 minutes for
     * the next two.
     */
    public long getCurrentReportRefreshInterval() {
        return DateUtils.MINUTE_IN_MILLIS;
    }

    public long getFutureReportPredictionInterval() {
        return 15 * DateUtils.MINUTE_IN_MILLIS;
    }

    public long getPastReportRetentionInterval() {
        return 15 * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * There is no id, so null is returned for every instance.
     */
    @Override
    public String getServerId() {
        // No unique id is defined.
        return null;
    }
}

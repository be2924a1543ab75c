/*
 * Stands in for the traffic side of the app's backend (reports by tile, overview and count, the
 * rush-hour forecast, drive predictions and the analytics labels), computed from the data file
 * stubs/backend/data.json. Used by BackendServer, which holds the lock around every call.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The reports of the data file, kept in memory (confirm, flag and new observations change them),
 * and the computations the report calls need.
 */
class ReportData {

    private static final double EARTH_RADIUS = 6371000d; // m
    /** A report counts as on the route when it lies this close to it. */
    private static final double ROUTE_WIDTH = 100d; // m
    /** Without a route, reports this close are predicted. */
    private static final double PREDICT_RADIUS = 10000d; // m
    /** A road report this close names the road the driver is on. */
    private static final double ROAD_NAME_RADIUS = 500d; // m
    /** Seconds the app may ask for feedback on a user report. */
    private static final float FEEDBACK_DELAY = 10f; // s
    /** Morning rush hour ends at 10:00, evening rush hour at 19:00 (Europe/Amsterdam). */
    private static final int MORNING_END = 10;
    private static final int EVENING_END = 19;
    private static final String[] DAY_NAMES = {"zondag", "maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag"};

    private final List<JsonObject> reports = new ArrayList<>();
    private final JsonArray rushhour;
    private final JsonArray labels;

    ReportData(File file) throws IOException {
        JsonObject root;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            // parseReader is lenient, so the comment at the top of the file is skipped
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement report : root.getAsJsonArray("reports")) {
            reports.add(report.getAsJsonObject());
        }
        rushhour = root.getAsJsonArray("rushhour");
        labels = root.getAsJsonArray("labels");
    }

    JsonArray getLabels() {
        return labels;
    }

    JsonObject find(String rid) {
        for (JsonObject report : reports) {
            if (rid.equals(string(report, "rid"))) {
                return report;
            }
        }
        return null;
    }

    void add(JsonObject report) {
        reports.add(report);
    }

    /**
     * Every report valid at the given moment: started by then and not yet ended.
     */
    List<JsonObject> at(Date moment) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject report : reports) {
            Date start = parseDate(string(report, "start_datetime"));
            Date end = parseDate(string(report, "end_datetime"));
            if ((start == null || !start.after(moment)) && (end == null || !end.before(moment))) {
                result.add(report);
            }
        }
        return result;
    }

    /**
     * The reports valid at the moment whose point or segments touch slippy-map tile x, y at the
     * level.
     */
    List<JsonObject> inTile(int level, int x, int y, Date moment) {
        double west = tileLon(x, level);
        double east = tileLon(x + 1, level);
        double north = tileLat(y, level);
        double south = tileLat(y + 1, level);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject report : at(moment)) {
            boolean touches = false;
            double[] point = point(report.get("point"));
            if (point != null) {
                touches = crosses(point[0], point[1], point[0], point[1], west, south, east, north);
            }
            JsonArray segments = report.getAsJsonArray("segments");
            for (int i = 0; !touches && segments != null && i < segments.size(); i++) {
                JsonArray line = segments.get(i).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates");
                for (int j = 1; !touches && j < line.size(); j++) {
                    double[] a = point(line.get(j - 1));
                    double[] b = point(line.get(j));
                    touches = crosses(a[0], a[1], b[0], b[1], west, south, east, north);
                }
            }
            if (touches) {
                result.add(report);
            }
        }
        return result;
    }

    /**
     * Counts the current road reports: jams with their total length, their trends (the sum of the
     * length trends, and growing minus shrinking jams), and speed checks.
     */
    JsonObject count(Date moment) {
        int jams = 0, jamsTrend = 0, lengthTrend = 0, speedcontrols = 0;
        float length = 0f;
        for (JsonObject report : at(moment)) {
            if (!"road".equals(string(report, "area_type"))) {
                continue;
            }
            String type = string(report, "type");
            if ("jam".equals(type)) {
                jams++;
                length += report.has("total_length") ? report.get("total_length").getAsFloat() : 0f;
                int trend = report.has("total_length_trend") ? report.get("total_length_trend").getAsInt() : 0;
                lengthTrend += trend;
                jamsTrend += Integer.signum(trend);
            } else if ("speedcontrol".equals(type)) {
                speedcontrols++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("jam_count", jams);
        result.addProperty("jam_total_length", length);
        result.addProperty("jam_total_jams_trend", jamsTrend);
        result.addProperty("jam_total_length_trend", lengthTrend);
        result.addProperty("speedcontrol_count", speedcontrols);
        return result;
    }

    /**
     * The current and the next rush hour from the table: walks the day parts from now on and takes
     * the first two the table has, with their date ("dd-MM") filled in.
     */
    JsonArray rushhour(Date now) {
        TimeZone amsterdam = TimeZone.getTimeZone("Europe/Amsterdam");
        Calendar day = Calendar.getInstance(amsterdam, Locale.US);
        day.setTime(now);
        int hour = day.get(Calendar.HOUR_OF_DAY);
        // day part 0 is this morning, 1 this evening, 2 tomorrow morning and so on
        int part = hour < MORNING_END ? 0 : hour < EVENING_END ? 1 : 2;
        DateFormat dayFormat = new SimpleDateFormat("dd-MM", Locale.US);
        dayFormat.setTimeZone(amsterdam);
        JsonArray result = new JsonArray();
        for (int end = part + 14; part < end && result.size() < 2; part++) {
            Calendar date = (Calendar) day.clone();
            date.add(Calendar.DAY_OF_MONTH, part / 2);
            String name = DAY_NAMES[date.get(Calendar.DAY_OF_WEEK) - 1] + (part % 2 == 0 ? "ochtend" : "avond");
            for (JsonElement element : rushhour) {
                if (name.equals(string(element.getAsJsonObject(), "DagNaam"))) {
                    JsonObject prediction = element.getAsJsonObject().deepCopy();
                    prediction.addProperty("Dag", dayFormat.format(date.getTime()));
                    result.add(prediction);
                }
            }
        }
        return result;
    }

    /**
     * Predictions for a driver at lon, lat: with a route, the road reports along it, by distance
     * along the route from the driver (negative while inside a jam); without one, the road reports
     * in the heading's half-plane within a radius, by straight distance. Sorted nearest first.
     */
    JsonObject predict(double lon, double lat, Float heading, JsonArray route, int limit, Date moment) {
        List<JsonObject> predictions = new ArrayList<>();
        double[] self = route != null ? project(route, lon, lat) : null;
        String name = null;
        double nameDistance = ROAD_NAME_RADIUS;
        for (JsonObject report : at(moment)) {
            double[] point = point(report.get("point"));
            if (!"road".equals(string(report, "area_type")) || point == null) {
                continue;
            }
            double straight = distance(lon, lat, point[0], point[1]);
            if (straight <= nameDistance && report.has("road_location")) {
                name = string(report.getAsJsonObject("road_location"), "road_name");
                nameDistance = straight;
            }
            float length = report.has("total_length") ? report.get("total_length").getAsFloat() : 0f;
            double ahead;
            if (route != null) {
                double[] onRoute = project(route, point[0], point[1]);
                ahead = onRoute[0] - self[0];
                if (onRoute[1] > ROUTE_WIDTH || ahead < -length) {
                    continue;
                }
            } else {
                ahead = straight;
                if (straight > PREDICT_RADIUS || (heading != null && Math.cos(Math.toRadians(bearing(lon, lat, point[0], point[1]) - heading)) < 0)) {
                    continue;
                }
            }
            JsonObject prediction = new JsonObject();
            prediction.addProperty("distance", (float) ahead);
            prediction.add("report", report);
            prediction.addProperty("total_length_remaining", (float) Math.min(length, length + ahead));
            if (report.has("ugc") && report.get("ugc").getAsBoolean()) {
                prediction.addProperty("feedback_delay", FEEDBACK_DELAY);
            }
            predictions.add(prediction);
        }
        Collections.sort(predictions, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject lhs, JsonObject rhs) {
                return Float.compare(lhs.get("distance").getAsFloat(), rhs.get("distance").getAsFloat());
            }
        });
        JsonObject result = new JsonObject();
        if (name != null) {
            result.addProperty("name", name);
            result.addProperty("road_type", name.matches("[AN][0-9]+") ? name.substring(0, 1) : "O");
        }
        JsonArray list = new JsonArray();
        for (JsonObject prediction : predictions.subList(0, Math.min(limit, predictions.size()))) {
            list.add(prediction);
        }
        result.add("predictions", list);
        return result;
    }

    // region geometry
    private static double tileLon(int x, int level) {
        return x / Math.pow(2d, level) * 360d - 180d;
    }

    private static double tileLat(int y, int level) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2d * Math.PI * y / Math.pow(2d, level))));
    }

    /**
     * Whether the line from x0, y0 to x1, y1 (a point when both ends are equal) meets the box
     * (Liang-Barsky clipping).
     */
    private static boolean crosses(double x0, double y0, double x1, double y1, double west, double south, double east, double north) {
        double[] p = {x0 - x1, x1 - x0, y0 - y1, y1 - y0};
        double[] q = {x0 - west, east - x0, y0 - south, north - y0};
        double t0 = 0d, t1 = 1d;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0d) {
                if (q[i] < 0d) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0d) {
                    if (t > t1) {
                        return false;
                    }
                    t0 = Math.max(t0, t);
                } else {
                    if (t < t0) {
                        return false;
                    }
                    t1 = Math.min(t1, t);
                }
            }
        }
        return true;
    }

    static double distance(double lon0, double lat0, double lon1, double lat1) {
        double dLat = Math.toRadians(lat1 - lat0);
        double dLon = Math.toRadians(lon1 - lon0);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat1)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2d * EARTH_RADIUS * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /** Bearing in degrees from the first point to the second, clockwise from north. */
    private static double bearing(double lon0, double lat0, double lon1, double lat1) {
        double east = Math.toRadians(lon1 - lon0) * Math.cos(Math.toRadians(lat0));
        double north = Math.toRadians(lat1 - lat0);
        return Math.toDegrees(Math.atan2(east, north));
    }

    /**
     * Projects lon, lat on the route's coordinates; returns the distance along the route to the
     * nearest spot and the distance from that spot, both in metres.
     */
    private static double[] project(JsonArray route, double lon, double lat) {
        double[] best = {0d, Double.MAX_VALUE};
        double along = 0d;
        for (int i = 1; i < route.size(); i++) {
            double[] a = point(route.get(i - 1));
            double[] b = point(route.get(i));
            // local flat metres around a
            double scale = Math.toRadians(EARTH_RADIUS);
            double cos = Math.cos(Math.toRadians(a[1]));
            double bx = (b[0] - a[0]) * cos * scale, by = (b[1] - a[1]) * scale;
            double px = (lon - a[0]) * cos * scale, py = (lat - a[1]) * scale;
            double piece = Math.hypot(bx, by);
            double t = piece == 0d ? 0d : Math.max(0d, Math.min(1d, (px * bx + py * by) / (piece * piece)));
            double off = Math.hypot(px - t * bx, py - t * by);
            if (off < best[1]) {
                best[0] = along + t * piece;
                best[1] = off;
            }
            along += piece;
        }
        return best;
    }

    /** The lon, lat of a GeoJSON Point or of one coordinate pair, or null. */
    static double[] point(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        JsonArray coordinates = element.isJsonArray() ? element.getAsJsonArray() : element.getAsJsonObject().getAsJsonArray("coordinates");
        if (coordinates == null || coordinates.size() < 2) {
            return null;
        }
        return new double[] {coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble()};
    }
    // endregion

    // region dates, as the app writes and reads them
    static String formatDate(Date date) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Reads "2024-05-01T07:30:00Z", "...+0200" or "...+02:00"; anything else gives null.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next
            }
        }
        return null;
    }
    // endregion

    static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element instanceof JsonPrimitive ? element.getAsString() : null;
    }
}

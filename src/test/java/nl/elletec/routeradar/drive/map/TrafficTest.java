/*
 * Drives the app's traffic screens under Robolectric against the Backend test server: each test
 * signs up, launches MainActivity through Backend, steers the map, bottom sheet, traffic list,
 * road filter or details screen, and checks what they show against server data. The helpers do the
 * plumbing: pass advances the paused main looper's fake clock, page and trafficList find fragments
 * under the screen that Backend.screen returns, row and texts search rendered views, and driveAt
 * with grantLocation feeds a GPS fix. Conditions handed to Backend.await often move time
 * themselves (row passes 20 ms before it searches). Robolectric only records the details activity
 * the app asks to start, so detailsStarted takes that intent and detailsScreen builds the activity
 * from it.
 */
package nl.elletec.routeradar.drive.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;
import nl.elletec.routeradar.__legacy__.net.reports.ReportImpl;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportDetailsActivity;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportTextFormatter;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.trafficfilter.TrafficFilterFragment;

/**
 * The traffic jobs through the running app: the map with its report tiles and its bottom sheet of
 * counts and rush hour, the traffic list by tab, its road filter, and a report's details with
 * confirm and flag, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    /**
     * Key under which the PAYLOAD bundle of the started details intent holds the report as JSON
     * text; it must equal the key the app writes, or the first test reads back null.
     */
    private static final String REPORT_KEY = "b5034a8e1d16de4370b2c1398f93e4f9";

    // region helpers
    /** Lets the fake clock run, for debounced refreshes, layout frames and animations. */
    private static void pass(long millis) {
        // idleFor runs every main-looper task due within the span and moves the clock by it; tasks
        // scheduled later stay queued, so a debounce longer than millis has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the visible text views under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE is skipped with all of its children, so text in a hidden
        // section never shows up; empty texts are left out as well.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * Throws NullPointerException when no view with this id is under parent, and
     * ClassCastException when it is not a TextView, which fails the test.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row of the list whose text view with this id says the text, or null. */
    private static View row(RecyclerView list, int id, String text) {
        // Lets 20 ms pass first so pending adapter updates and layout run; only children the
        // RecyclerView has laid out are searched, so a row scrolled off screen is reported as null
        // too.
        pass(20);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView view = row.findViewById(id);
            // The whole text must match and its view must be visible, so searching for "A2" does
            // not return a row that reads "A12".
            if (view != null && view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the first child fragment of the current screen that is an instance of type, or null;
     * callers call getView() on it at once, so a missing page throws there.
     */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment page : Backend.screen(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        return null;
    }

    private static RecyclerView trafficList(MainActivity activity) {
        ((BottomNavigationView) Backend.screen(activity).getView().findViewById(R.id.main_navigation))
                .setSelectedItemId(R.id.navigation_traffic_list);
        // Selecting the navigation item first has the side effect of showing the list page; the
        // list fragment must already be among the screen's children, or page returns null and this
        // line throws.
        return page(activity, TrafficListFragment.class).getView().findViewById(R.id.report_list);
    }

    /** A GPS fix at this place, with location permission granted. */
    private static void driveAt(double longitude, double latitude) {
        // Accuracy of 5 m and the current wall-clock time make the fix precise and fresh.
        // Permission is not granted here: tests that need it call grantLocation before launching.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    private static void grantLocation() {
        // Grants both fine and coarse permission on the shadow application, so a permission check
        // made at launch already finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void tap(View view, float x, float y) {
        // DOWN and UP share one timestamp and one spot, so the pair has no movement and no
        // duration that could read as a drag or long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The number of report rows the list holds (headings and footer left out). */
    private static int reportRows(RecyclerView list) {
        // Counts over the adapter rather than the laid-out children, so rows off screen are
        // counted too; items are told apart by view type, which here equals the row layout's
        // resource id.
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == R.layout.app_v4_report_item) {
                rows++;
            }
        }
        return rows;
    }

    /** What the backend stand-in answers an unsigned GET of this path. */
    private static JsonElement serverGet(String path) throws Exception {
        // No Authorization header is set, so this reads what an unsigned client gets; path is
        // appended to the base URL as is, and try-with-resources closes the reader.
        try (InputStreamReader reader = new InputStreamReader(new URL(Backend.server().getBaseUrl() + path).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** The intent of the details screen the app started, once it did. */
    private static Intent detailsStarted(Activity activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue, unlike the
        // peekNextStartedActivity used in the waits; with nothing started it returns null and
        // getComponent() throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View detailsScreen(Intent intent) {
        // Each call builds a fresh activity through create, start and resume and returns the view
        // of the platform fragment in R.id.container, which is how a test opens the same details
        // twice.
        Activity details = Robolectric.buildActivity(ReportDetailsActivity.class, intent).setup().get();
        return details.getFragmentManager().findFragmentById(R.id.container).getView();
    }
    // endregion

    @Test
    public void theMapShowsTheReportsOfItsTilesAndATappedMarkerOpensItsDetails() {
        Backend.signUp();
        grantLocation();
        final MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        // at the end of the A12 jam, where the map centres on the first fix
        driveAt(5.2200, 52.0610);
        // Taps go to the map's surface view, whose centre is where the map puts the first fix.
        final View surface = ((RouteradarBaseMapView) page(activity, MapFragment.class).getView()
                .findViewById(R.id.map_view)).getMapSurfaceView();

        // Each evaluation lets a second of fake time pass and taps the centre again, so the tap
        // repeats once per check until the app asks to start an activity.
        Backend.await(() -> {
            pass(1000);
            tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // The centre tap must have hit the marker of the A12 jam, whose report id is r-a12-jam.
        String report = detailsStarted(activity).getBundleExtra("PAYLOAD").getString(REPORT_KEY);
        assertTrue(report, report.contains("\"rid\":\"r-a12-jam\""));

        // the map restored from its saved state onto a new surface shows the position there too
        SparseArray<Parcelable> state = new SparseArray<>();
        page(activity, MapFragment.class).getView().findViewById(R.id.map_view).saveHierarchyState(state);
        RouteradarBaseMapView restored = new RouteradarBaseMapView(activity, null);
        // Hierarchy state is stored under view ids, so the new view gets the same id first or
        // restoreHierarchyState finds nothing for it.
        restored.setId(R.id.map_view);
        restored.restoreHierarchyState(state);
        // The restored view belongs to no fragment, so onResume is called by hand; the 10 ms then
        // let work queued on the main looper run before the check.
        restored.onResume();
        pass(10);
        assertTrue(restored.getMapSurfaceView().getMapSettings().isCurrentPositionShown());
        GeoPoint point = new GeoPoint(52.0610, 5.2200, 12);
        // The clone must compare equal to its source, so GeoPoint's equals goes by value.
        assertEquals(point, point.clone());
    }

    @Test
    public void theBottomSheetShowsTheServersCountsAndRushHour() throws Exception {
        Backend.signUp();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        final View sheet = page(activity, MapFragment.class).getView().findViewById(R.id.bottomSheet);
        // The expected texts are built from the server's own count answer, so the test holds for
        // whatever numbers the server serves.
        JsonObject count = serverGet("reports?query_type=count").getAsJsonObject();
        final String jams = count.get("jam_count").getAsInt() + " files";
        // Waits on the jam count only; the length and the speed check count are then checked
        // without further waiting.
        Backend.await(() -> jams.equals(text(sheet, R.id.traffic_jam_count)));
        // The length comes in metres and shows in whole kilometres: 11400 gives 11.4, rounded to
        // 11 km, while 11500 gives 12 km.
        assertEquals(Math.round(count.get("jam_total_length").getAsFloat() / 1000d) + " km", text(sheet, R.id.traffic_jam_length));
        assertEquals(count.get("speedcontrol_count").getAsInt() + " controles", text(sheet, R.id.speedcontrol_count));

        JsonArray rushhour = serverGet("spits/GetVerwachting").getAsJsonArray();
        // Server rush-hour types mapped to the labels the sheet shows; an unknown type gives null,
        // and the title check then looks for ": null".
        Map<String, String> types = new HashMap<>();
        types.put("geen spits", "geen spits");
        types.put("lichte spits", "rustig");
        types.put("normale spits", "normaal");
        types.put("zware spits", "druk");
        types.put("zeer zware spits", "zeer druk");
        Backend.await(() -> sheet.findViewById(R.id.rushhour_predictions).getVisibility() == View.VISIBLE);
        // Entry 0 of the prediction array is the current period and entry 1 the next one.
        assertEquals(rushhour.get(0).getAsJsonObject().get("SpitsToelichting").getAsString(), text(sheet, R.id.rushhour_description_content));
        String current = types.get(rushhour.get(0).getAsJsonObject().get("SpitsType").getAsString());
        assertTrue(text(sheet, R.id.rushhour_predictions_current_title).endsWith(": " + current));
        String next = types.get(rushhour.get(1).getAsJsonObject().get("SpitsType").getAsString());
        assertTrue(text(sheet, R.id.rushhour_predictions_next_title).endsWith(": " + next));

        // a tap on the speed check count opens the traffic list on its tab
        sheet.findViewById(R.id.speedcontrol_count).performClick();
        final ViewPager pager = Backend.screen(activity).getView().findViewById(R.id.main_pager);
        final View list = page(activity, TrafficListFragment.class).getView();
        // Page 1 of the main pager is the traffic list, and the speed check tab must be the
        // selected one there.
        Backend.await(() -> pager.getCurrentItem() == 1 && list.findViewById(R.id.report_tab_filter_speedcontrol).isSelected());
    }

    @Test
    public void theTrafficListShowsTheServersRoadReportsByTab() {
        Backend.signUp();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        final RecyclerView list = trafficList(activity);
        View page = page(activity, TrafficListFragment.class).getView();
        Backend.await(() -> row(list, R.id.reportItemRoadNameTextView, "A12") != null);

        // jams: the count of every listed jam (no road filter saved) and their length
        assertEquals(reportRows(list) + " files", text(page, R.id.report_list_count));
        // Unlike the count, which is computed from the adapter, the 11 km is fixed by the server's
        // jam data.
        assertEquals("11 km", text(page, R.id.report_list_length));
        View a12 = row(list, R.id.reportItemRoadNameTextView, "A12");
        assertEquals("Utrecht-Lunetten - Driebergen", text(a12, R.id.reportItemSummaryTextView));
        // One or more spaces may follow each comma and "+" is literal, so "5,5 km, +9 min, 35
        // km/u" matches.
        assertTrue(text(a12, R.id.reportItemMetaValueTextView).matches("5,5 km, +\\+9 min, +35 km/u"));
        assertTrue(texts(row(list, R.id.reportItemRoadNameTextView, "A2")).contains("Holendrecht - Abcoude"));
        // "Snelwegen" is the group heading shown above the highway rows.
        assertTrue(texts(list).contains("Snelwegen"));

        // A tab switch changes which reports the adapter holds, so the count suffix changes and
        // the A12 jam row disappears.
        page.findViewById(R.id.report_tab_filter_speedcontrol).performClick();
        assertEquals(reportRows(list) + " controles", text(page, R.id.report_list_count));
        assertTrue(texts(row(list, R.id.reportItemRoadNameTextView, "A28")).contains("Amersfoort - Hoevelaken"));
        assertTrue(texts(row(list, R.id.reportItemRoadNameTextView, "N201")).contains("Uithoorn - Amstelhoek"));
        assertNull(row(list, R.id.reportItemRoadNameTextView, "A12"));

        page.findViewById(R.id.report_tab_filter_warning).performClick();
        assertEquals(reportRows(list) + " waarschuwingen", text(page, R.id.report_list_count));
        assertTrue(texts(row(list, R.id.reportItemRoadNameTextView, "A4")).contains("Leiden - Zoeterwoude-Dorp"));
        assertTrue(texts(row(list, R.id.reportItemRoadNameTextView, "N57")).contains("Middelburg - Serooskerke"));
        assertNull(row(list, R.id.reportItemRoadNameTextView, "A28"));
    }

    @Test
    public void theRoadFilterKeepsTheSelectedRoadsInTheListAndAHeaderResetsItsGroup() {
        Backend.signUp();
        final MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        final RecyclerView list = trafficList(activity);
        Backend.await(() -> row(list, R.id.reportItemRoadNameTextView, "A2") != null);

        page(activity, TrafficListFragment.class).getView().findViewById(R.id.filter).performClick();
        Backend.await(() -> Backend.screen(activity) instanceof TrafficFilterFragment);
        View filter = Backend.screen(activity).getView();
        final RecyclerView roads = filter.findViewById(R.id.traffic_list_filter_list);
        ((EditText) filter.findViewById(R.id.traffic_list_filter_query)).setText("a2");
        Backend.await(() -> row(roads, R.id.traffic_list_filter_road_name, "A2") != null);
        assertNull(row(roads, R.id.traffic_list_filter_road_name, "A12"));

        row(roads, R.id.traffic_list_filter_road_name, "A2").performClick();
        // A click toggles the road's box; A2 starts checked, as no road filter has been saved yet.
        assertFalse(((CompoundButton) row(roads, R.id.traffic_list_filter_road_name, "A2").findViewById(R.id.traffic_list_filter_road_selected)).isChecked());
        // the header takes back what was not saved
        row(roads, R.id.traffic_list_filter_header_title, "Snelwegen").performClick();
        Backend.await(() -> ((CompoundButton) row(roads, R.id.traffic_list_filter_road_name, "A2").findViewById(R.id.traffic_list_filter_road_selected)).isChecked());

        // Unchecks A2 again, and this time saves the choice.
        row(roads, R.id.traffic_list_filter_road_name, "A2").performClick();
        filter.findViewById(R.id.save).performClick();
        // Waits until the filter screen is replaced, so the list below is shown again with the
        // saved filter.
        Backend.await(() -> !(Backend.screen(activity) instanceof TrafficFilterFragment));
        assertNull(row(list, R.id.reportItemRoadNameTextView, "A2"));
        assertTrue(texts(row(list, R.id.reportItemRoadNameTextView, "A12")).contains("Utrecht-Lunetten - Driebergen"));
        // With A2 filtered out, the "Overige wegen" heading appears nowhere on the jam tab.
        assertFalse(texts(list).contains("Overige wegen"));
        // the secondary roads, all selected when the filter opened, stay listed
        page(activity, TrafficListFragment.class).getView().findViewById(R.id.report_tab_filter_speedcontrol).performClick();
        assertNotNull(row(list, R.id.reportItemRoadNameTextView, "N201"));
    }

    @Test
    public void aUserNearAReportConfirmsAndFlagsItOnTheServer() {
        Backend.signUp();
        grantLocation();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        // at the A28 speed check that another user reported
        driveAt(5.4000, 52.1700);
        final RecyclerView list = trafficList(activity);
        page(activity, TrafficListFragment.class).getView().findViewById(R.id.report_tab_filter_speedcontrol).performClick();
        Backend.await(() -> row(list, R.id.reportItemRoadNameTextView, "A28") != null);
        // The counts are read before the clicks, so the checks below expect a step of one instead
        // of fixed numbers.
        final int confirmed = Backend.server().getReport("r-a28-flits").get("confirm_count").getAsInt();
        final int flagged = Backend.server().getReport("r-a28-flits").get("flag_count").getAsInt();

        row(list, R.id.reportItemRoadNameTextView, "A28").performClick();
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = detailsStarted(activity);
        View details = detailsScreen(intent);
        List<String> texts = texts(details);
        // The details name who reported it and show the current confirm count.
        assertTrue(texts.toString(), texts.contains("Gemeld door weggebruiker") && texts.contains(String.valueOf(confirmed)));
        details.findViewById(R.id.reportDetailsConfirmButton).performClick();
        // Waits on the server's own record, so the confirm must reach the server, not just change
        // the screen.
        Backend.await(() -> Backend.server().getReport("r-a28-flits").get("confirm_count").getAsInt() == confirmed + 1);
        // the details close after the answer, as when their countdown ends
        assertTrue(((Activity) details.getContext()).isFinishing());

        // A second details activity from the same intent, since the first one is finishing; the
        // flag must then reach the server the same way.
        View again = detailsScreen(intent);
        again.findViewById(R.id.reportDetailsFlagIncorrectButton).performClick();
        Backend.await(() -> Backend.server().getReport("r-a28-flits").get("flag_count").getAsInt() == flagged + 1);
        assertTrue(((Activity) again.getContext()).isFinishing());
    }

    @Test
    public void withoutAFixNearTheReportItsDetailsOfferNeitherConfirmNorFlag() {
        Backend.signUp();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        final RecyclerView list = trafficList(activity);
        page(activity, TrafficListFragment.class).getView().findViewById(R.id.report_tab_filter_speedcontrol).performClick();
        Backend.await(() -> row(list, R.id.reportItemRoadNameTextView, "A28") != null);

        row(list, R.id.reportItemRoadNameTextView, "A28").performClick();
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        View details = detailsScreen(detailsStarted(activity));
        assertTrue(texts(details).contains("Gemeld door weggebruiker"));
        // With no fix both buttons are GONE, not merely disabled.
        assertEquals(View.GONE, details.findViewById(R.id.reportDetailsConfirmButton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.reportDetailsFlagIncorrectButton).getVisibility());
        // a road report without a type label is titled by its road alone
        ReportImpl road = RouteradarApi.getInstance().getGson().fromJson("{\"area_type\":\"road\",\"road_location\":{\"road_name\":\"A28\"}}", ReportImpl.class);
        assertEquals("A28", new ReportTextFormatter(activity).getFullTitle(road));
    }
}

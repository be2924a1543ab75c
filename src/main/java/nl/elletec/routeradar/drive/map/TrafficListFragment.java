/*
 * Shows a list of road reports for one of three tabs, with jam, speed-control or warning types
 * (construction, danger, roadblock, incident), grouped into primary, secondary and other road
 * sections under a count summary. selectTab marks one button and refills reportFilter with that
 * tab's report types. refreshReports then reads the shared report fetcher, applies that filter and
 * the road selections saved by the filter screen, and hands the built rows to the adapter. Tab
 * clicks, event bus tab events, fetch observer callbacks and filter preference changes all trigger
 * a rebuild; these are attached in onResume and detached in onPause.
 */
package nl.elletec.routeradar.drive.map;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.NoOpFetchObserver;
import com.zaltaro.model.operation.Operation;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.trafficfilter.TrafficFilterFragment;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.report.holder.ReportAdapter;
import nl.elletec.routeradar.report.holder.ReportItem;
import nl.elletec.routeradar.font.FontLoader;

public class TrafficListFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AnalyticsScreen {

    private static final ReportItem adItem = ReportItem.ofAd(PageView.createIndex("verkeerslijst"), true);

    /**
     * Holds the event bus subscription made in subscribe; it is cleared, not disposed, in
     * unsubscribe so the same container can take a new subscription on the next resume.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Report types of the selected tab, rebuilt by selectTab and read by refreshReports. It is
     * empty until a tab is first selected in onCreateView.
     */
    protected final Report.ReportTypeSet reportFilter = new Report.ReportTypeSet();
    protected ReportAdapter adapter;

    protected RecyclerView reportList;
    protected SwipeRefreshLayout refreshLayout;

    protected AppCompatTextView countText;
    protected AppCompatTextView lengthText;

    protected AppCompatButton jamButton;
    protected AppCompatButton speedControlButton;
    protected AppCompatButton warningButton;

    /**
     * Only clicks on an unselected button do anything, so tapping the current tab neither
     * re-tracks the screen nor rebuilds the list.
     */
    protected View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppCompatButton button = (AppCompatButton) v;
            if (!button.isSelected()) {
                if (selectTab(button.getId()))
                    trackScreen();
                refreshReports();
            }
        }
    };


    /**
     * Returns true only when the selection changes. Each button that should be selected but is
     * not, or is selected but should not be, marks the state dirty. Example: jam selected, tabId
     * is speed control, so the jam button alone makes it dirty. An id matching none of the three
     * buttons deselects them all and leaves the filter empty, so no report passes.
     */
    private boolean selectTab(int tabId) {
        boolean dirty = false;

        if (tabId == R.id.report_tab_filter_jam) {
            dirty |= !jamButton.isSelected();
        } else {
            dirty |= jamButton.isSelected();
        }

        if (tabId == R.id.report_tab_filter_speedcontrol) {
            dirty |= !speedControlButton.isSelected();
        } else {
            dirty |= speedControlButton.isSelected();
        }

        if (tabId == R.id.report_tab_filter_warning) {
            dirty |= !warningButton.isSelected();
        } else {
            dirty |= warningButton.isSelected();
        }

        // Returning early keeps reportFilter and the analytics page as they are when the requested
        // tab is already the only one selected.
        if (!dirty) return false;

        jamButton.setSelected(tabId == R.id.report_tab_filter_jam);
        speedControlButton.setSelected(tabId == R.id.report_tab_filter_speedcontrol);
        warningButton.setSelected(tabId == R.id.report_tab_filter_warning);

        // The filter is cleared before refilling so types from the previous tab do not remain.
        reportFilter.clear();
        switch (tabId) {
            case R.id.report_tab_filter_jam:
                reportFilter.add(Report.ReportType.fromTypes("road", "jam"));
                break;

            case R.id.report_tab_filter_speedcontrol:
                reportFilter.add(Report.ReportType.fromTypes("road", "speedcontrol"));
                break;

            case R.id.report_tab_filter_warning:
                reportFilter.add(Report.ReportType.fromTypes("road", "construction"));
                reportFilter.add(Report.ReportType.fromTypes("road", "danger"));
                reportFilter.add(Report.ReportType.fromTypes("road", "roadblock"));
                reportFilter.add(Report.ReportType.fromTypes("road", "incident"));
                break;
        }

        return true;
    }

    /**
     * The tab id is stored under the same key that onSaveInstanceState writes, so onCreateView
     * reads both the same way.
     */
    public static TrafficListFragment newInstance(int filterTabId) {
        TrafficListFragment fragment = new TrafficListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("REPORT_TAB", filterTabId);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_v4_fragment_main_page_traffic_list, container, false);

        // One semibold typeface is loaded once and applied to the title, both summary texts and
        // the three tab buttons.
        Typeface font = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");
        ((TextView) view.findViewById(R.id.title)).setTypeface(font);

        countText = view.findViewById(R.id.report_list_count);
        countText.setTypeface(font);

        lengthText = view.findViewById(R.id.report_list_length);
        lengthText.setTypeface(font);

        jamButton = view.findViewById(R.id.report_tab_filter_jam);
        jamButton.setTypeface(font);
        jamButton.setOnClickListener(tabClickListener);

        speedControlButton = view.findViewById(R.id.report_tab_filter_speedcontrol);
        speedControlButton.setTypeface(font);
        speedControlButton.setOnClickListener(tabClickListener);

        warningButton = view.findViewById(R.id.report_tab_filter_warning);
        warningButton.setTypeface(font);
        warningButton.setOnClickListener(tabClickListener);

        // Saved state wins over fragment arguments, so a tab chosen by the user survives
        // recreation; with neither present, or the key absent, the jam tab is used.
        if (savedInstanceState != null) {
            selectTab(savedInstanceState.getInt("REPORT_TAB", R.id.report_tab_filter_jam));

        } else {

            Bundle arguments = getArguments();
            if (arguments != null) {
                selectTab(arguments.getInt("REPORT_TAB", R.id.report_tab_filter_jam));

            } else {
                selectTab(R.id.report_tab_filter_jam);
            }
        }

        AppCompatButton filterButton = view.findViewById(R.id.filter);
        // The icon is set in code through AppCompatResources so the drawable resolves the same way
        // on older platform versions.
        filterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getContext(), R.drawable.app_v4_ic_traffic_list_filter), null);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current analytics page name is passed along to the filter screen, which is
                // opened through an event bus request rather than directly.
                Bundle arguments = TrafficFilterFragment.createArguments(getAnalyticsPage().getName());
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_TRAFFIC_LIST_FILTER_FRAGMENT, arguments));
            }
        });

        refreshLayout = view.findViewById(R.id.refresh_report_list);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh only starts a fetch; the spinner is stopped and the list
                // rebuilt by reportObserver once the fetch finishes or fails.
                MainApplication.getReportFetcher().fetch();
            }
        });

        adapter = new ReportAdapter();

        reportList = view.findViewById(R.id.report_list);
        reportList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        reportList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order is subscribe, observe the fetcher, then fetch or rebuild, so a tab event or
        // fetch result arriving during resume is not missed.
        subscribe();

        MainApplication.getReportFetcher().addObserver(reportObserver);

        // When fetchIfNeeded returns false the current reports are shown at once; when it returns
        // true the rebuild is left to the observer added just above.
        if (!MainApplication.getReportFetcher().fetchIfNeeded()) {
            refreshReports();
        }

        TrafficFilterFragment.preferences().registerOnSharedPreferenceChangeListener(this);

        adapter.resumeAds();
    }

    @Override
    public void onPause() {
        // Teardown mirrors onResume so no callback reaches this fragment while it is paused.
        adapter.pauseAds();

        TrafficFilterFragment.preferences().unregisterOnSharedPreferenceChangeListener(this);

        unsubscribe();

        MainApplication.getReportFetcher().removeObserver(reportObserver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // destroyAds is called here and in onDestroyView, so ads are released on view teardown and
        // again when the fragment itself is destroyed.
        adapter.destroyAds();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        adapter.destroyAds();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // At most one button is selected at a time after selectTab, so the first selected one
        // found is the active tab.
        Button activeButton = null;
        if (jamButton.isSelected()) {
            activeButton = jamButton;
        } else if (speedControlButton.isSelected()) {
            activeButton = speedControlButton;
        } else if (warningButton.isSelected()) {
            activeButton = warningButton;
        }

        // If no tab is selected nothing is stored, and onCreateView then falls back to the jam
        // tab.
        if (activeButton != null) {
            outState.putInt("REPORT_TAB", activeButton.getId());
        }
    }

    /**
     * Keeps the spinner and the list in step with fetches. A finished fetch stops the spinner and
     * rebuilds, a failed one stops the spinner but keeps the rows already shown, and a change
     * rebuilds without touching the spinner.
     */
    private AutoFetchable.FetchObserver reportObserver = new NoOpFetchObserver() {

        @Override
        public void notifyFinished(AutoFetchable reportFetchable, Operation operation) {
            refreshLayout.setRefreshing(false);
            refreshReports();
        }

        @Override
        public void notifyFailed(AutoFetchable reportFetchable, Operation operation, Throwable t) {
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void notifyChanged(AutoFetchable reportFetchable) {
            refreshReports();
        }

        @Override
        public long getFetchEventMask() {
            // The mask value is returned as is to the fetcher, which uses it to choose which fetch
            // events reach this observer.
            return 524L;
        }
    };

    /**
     * Rebuilds every adapter row from scratch from the fetcher's current road reports,
     * reportFilter and the saved road sets. It touches views, so it runs on the main thread.
     */
    private void refreshReports() {
        Iterator<Report> reports = MainApplication.getReportFetcher().getRoadReports().iterator();

        Set<String> primaryRoads = TrafficFilterFragment.savedPrimaryRoads();
        Set<String> secondaryRoads = TrafficFilterFragment.savedSecondaryRoads();
        // Other roads are only listed when no road selection has been saved at all
        boolean showOtherRoads = (primaryRoads == null && secondaryRoads == null);

        List<ReportItem> primaryRoadTypeReportItems = new ArrayList<ReportItem>();
        List<ReportItem> secondaryRoadTypeReportItems = new ArrayList<ReportItem>();
        List<ReportItem> otherRoadTypeReportItems = new ArrayList<ReportItem>();

        int visibleReportCount = 0;
        float visibleReportLength = 0.0f;

        String pageName = getAnalyticsPage().getName();

        while (reports.hasNext()) {
            Report report = reports.next();

            Report.ReportType reportType = report.getReportType();
            if (!reportFilter.containsCompatible(reportType))
                continue;
            // The count and jam length are taken after the type filter but before the road
            // selection below, so they include reports that the road sets hide from the list.
            ++visibleReportCount;

            // Only jam reports add to the length, and a report without a length adds nothing. On
            // the jam tab two jams of 2600 and 1800 give 4400, shown as 4 after dividing by 1000
            // and rounding.
            if (report.getReportType() == Report.ReportType.RoadJam) {
                Float length = report.getTotalLength();
                if (length != null)
                    visibleReportLength += length;
            }

            // A null saved set means all roads of its type. All primary and secondary reports are
            // shown when both saved sets are empty. Other roads stay hidden unless both are null.
            boolean showAllRoads = primaryRoads != null && secondaryRoads != null
                    && primaryRoads.size() == 0 && secondaryRoads.size() == 0;

            switch (report.getRoadType()) {
                case RoadTypePrimary:
                    if (showAllRoads || primaryRoads == null || primaryRoads.contains(report.getRoadName()))
                        primaryRoadTypeReportItems.add(ReportItem.ofReport(report, primaryRoadTypeReportItems.size() != 0, pageName));
                    break;

                case RoadTypeSecondary:
                    if (showAllRoads || secondaryRoads == null || secondaryRoads.contains(report.getRoadName()))
                        secondaryRoadTypeReportItems.add(ReportItem.ofReport(report, secondaryRoadTypeReportItems.size() != 0, pageName));
                    break;

                case RoadTypeOther:
                    if (showOtherRoads)
                        otherRoadTypeReportItems.add(ReportItem.ofReport(report, otherRoadTypeReportItems.size() != 0, pageName));
                    break;

            }
        }

        // The summary follows the selected tab; only the jam tab shows the length line, the other
        // two hide it.
        if (jamButton.isSelected()) {
            countText.setText(getString(R.string.traffic_list_jam_count_format, visibleReportCount));
            lengthText.setText(getString(R.string.traffic_list_jam_length_format, Math.round(visibleReportLength / 1000.f)));
            lengthText.setVisibility(View.VISIBLE);

        } else if (speedControlButton.isSelected()) {
            countText.setText(getString(R.string.traffic_list_speedcontrol_count_format, visibleReportCount));
            lengthText.setVisibility(View.GONE);

        } else if (warningButton.isSelected()) {
            countText.setText(getString(R.string.traffic_list_warning_count_format, visibleReportCount));
            lengthText.setVisibility(View.GONE);
        }

        // Sections appear in primary, secondary, other order, and each heading is added only when
        // its section has rows. The footer is always last, so with no matching reports the list
        // holds just the footer.
        List<ReportItem> items = new ArrayList<ReportItem>();

        if (primaryRoadTypeReportItems.size() > 0) {
            items.add(ReportItem.ofHeading(getString(R.string.report_section_header_primary_road_type), false));
            items.addAll(primaryRoadTypeReportItems);
        }

        if (secondaryRoadTypeReportItems.size() > 0) {
            items.add(ReportItem.ofHeading(getString(R.string.report_section_header_secondary_road_type), false));
            items.addAll(secondaryRoadTypeReportItems);
        }

        if (otherRoadTypeReportItems.size() > 0) {
            items.add(ReportItem.ofHeading(getString(R.string.report_section_header_other_road_type), false));
            items.addAll(otherRoadTypeReportItems);
        }

        items.add(ReportItem.ofFooter(false));

        adapter.setItems(items);
    }

    protected void subscribe() {
        // Events are filtered on the io scheduler and delivered on the main thread, because
        // handleFilterEvent changes buttons and list rows.
        disposables.add(EventBus.getInstance().getObservable()
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<Object>() {

                    @Override
                    public boolean test(Object object) throws Exception {
                        return (object instanceof AppEvent) && (((AppEvent)object).getType() == AppEvent.EventType.SELECT_REPORT_TAB_FILTER);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {

                    @Override
                    public void accept(Object object) throws Exception {
                        handleFilterEvent((AppEvent)object);
                    }
                }));
    }

    protected void unsubscribe() {
        disposables.clear();
    }

    private void handleFilterEvent(final AppEvent event) {
        // The tab id comes from a different key than the one used for arguments and saved state.
        // Unlike a tab click, this tracks the screen and rebuilds the list even when selectTab
        // reports no change.
        selectTab(event.getBundle().getInt("REPORT_TAB_FILTER_ID", R.id.report_tab_filter_jam));
        trackScreen();
        refreshReports();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any preference change in the filter screen's store rebuilds the list, whatever key
        // changed.
        refreshReports();
    }

    /**
     * The page depends on the selected tab and is null when no tab is selected.
     */
    protected PageView getAnalyticsPage() {
        if (jamButton.isSelected()) {
            return PageView.createIndex("verkeerslijst.files");
        } else if (speedControlButton.isSelected()) {
            return PageView.createIndex("verkeerslijst.flitsers");
        } else if (warningButton.isSelected()) {
            return PageView.createIndex("verkeerslijst.overige");
        }
        return null;
    }

    @Override
    public void trackScreen() {
        // Nothing is tracked when no tab is selected.
        PageView page = getAnalyticsPage();
        if (page != null)
            AnalyticsManager.getInstance().trackScreen(page);
    }

}

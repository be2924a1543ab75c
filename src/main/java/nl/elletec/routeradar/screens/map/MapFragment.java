package nl.elletec.routeradar.screens.map;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.reports.MapReportCollection;
import nl.elletec.routeradar.__legacy__.net.reports.MapReportCollectionImpl;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.report.pager.ReportPagerAdapter;
import nl.elletec.routeradar.ui.AnalyticsScreen;

/**
 * Main screen: the pages of ReportPagerAdapter (map, traffic list, alerts, settings) under a
 * bottom navigation whose items follow the page order.
 */
public class MapFragment extends Fragment implements AnalyticsScreen {

    /**
     * Cleared, not disposed, in onPause, so onResume can add a new subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** The reports of the map page, which fetches them by tile for its view. */
    private final MapReportCollection mapReports = new MapReportCollectionImpl();

    protected ViewPager pager;
    protected BottomNavigationView navigation;

    public static MapFragment newInstance(int bottomNavItem) {
        MapFragment fragment = new MapFragment();
        Bundle arguments = new Bundle();
        // Read back in onCreateView; the value is a page index that is also the index of the menu
        // item.
        arguments.putInt("BOTTOM_NAVIGATION_ITEM", bottomNavItem);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_v4_fragment_main, container, false);

        // The pages live in the child fragment manager, so they are restored with this fragment.
        // The arguments are the pager's extras ("REPORT_TAB" for the traffic list).
        pager = view.findViewById(R.id.main_pager);
        pager.setAdapter(new ReportPagerAdapter(getChildFragmentManager(), getArguments(), savedInstanceState));
        // All pages stay resumed, so the traffic list is subscribed when a tab filter is posted.
        pager.setOffscreenPageLimit(pager.getAdapter().getCount() - 1);

        navigation = view.findViewById(R.id.main_navigation);

        // A restored pager keeps its own page.
        if (savedInstanceState == null) {
            // The arguments exist when the fragment is built through newInstance; 0 is the first
            // page.
            int bottomNavItem = getArguments().getInt("BOTTOM_NAVIGATION_ITEM", 0);
            pager.setCurrentItem(bottomNavItem, false);
            // The page-change listener is not attached yet, so the navigation is checked here by
            // hand.
            navigation.getMenu().getItem(bottomNavItem).setChecked(true);
        }

        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Returning true lets the navigation show the item as selected.
                pager.setCurrentItem(pageOf(item.getItemId()), false);
                return true;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the navigation in step when the user swipes between pages.
                navigation.getMenu().getItem(position).setChecked(true);
                trackScreen();
            }
        });

        return view;
    }

    /**
     * The map page drops its report collection on pause, so it is given the collection when it is
     * attached and again before each resume (this fragment resumes before its pages).
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Covers pages that attach at any time, including after onResume has run.
        setMapReports(childFragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        for (Fragment page : getChildFragmentManager().getFragments()) {
            setMapReports(page);
        }
        subscribe();
    }

    @Override
    public void onPause() {
        // Unsubscribed before super.onPause, so no navigation event is handled while pausing.
        unsubscribe();

        super.onPause();
    }

    private void setMapReports(Fragment page) {
        // Fully qualified because this class has the same simple name.
        if (page instanceof nl.elletec.routeradar.drive.map.MapFragment) {
            ((nl.elletec.routeradar.drive.map.MapFragment) page).setReportCollection(mapReports);
        }
    }

    /**
     * Page of a bottom navigation item: the items are in page order.
     */
    private int pageOf(int itemId) {
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                return i;
            }
        }
        // An unknown item id keeps the current page.
        return pager.getCurrentItem();
    }

    /**
     * Listens for bottom navigation selections posted on the app event bus, from subscribe in
     * onResume until unsubscribe in onPause.
     */
    protected void subscribe() {
        // Filtering runs on an io thread; the handler runs on the main thread because it touches
        // the views.
        disposables.add(EventBus.getInstance().getObservable()
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<Object>() {

                    @Override
                    public boolean test(Object object) throws Exception {
                        return (object instanceof AppEvent) && (((AppEvent)object).getType() == AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {

                    @Override
                    public void accept(Object object) throws Exception {
                        handleNavigationEvent((AppEvent)object);
                    }
                }));
    }

    protected void unsubscribe() {
        // clear keeps the container usable; dispose would dispose every later add at once.
        disposables.clear();
    }

    private void handleNavigationEvent(final AppEvent event) {
        Bundle bundle = event.getBundle();
        // Selecting the item runs the navigation listener, which moves the pager; without an id
        // the map item is chosen.
        navigation.setSelectedItemId(bundle.getInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_map));

        // Only an event that names a tab passes it on, so the traffic list keeps its tab otherwise.
        if (bundle.containsKey("REPORT_TAB_FILTER_ID")) {
            Bundle filter = new Bundle();
            filter.putInt("REPORT_TAB_FILTER_ID", bundle.getInt("REPORT_TAB_FILTER_ID"));
            // The filter in subscribe passes only SELECT_BOTTOM_NAVIGATION_ITEM, so this post does
            // not come back here.
            EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SELECT_REPORT_TAB_FILTER, filter));
        }
    }

    /**
     * Tracks the page on screen, when it reports itself.
     */
    @Override
    public void trackScreen() {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // The other pages stay resumed, so the visible hint, not the lifecycle, picks the page
            // to track.
            if (page.getUserVisibleHint() && page instanceof AnalyticsScreen) {
                ((AnalyticsScreen) page).trackScreen();
            }
        }
    }
}

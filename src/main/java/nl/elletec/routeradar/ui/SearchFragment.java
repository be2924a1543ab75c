/*
 * Full-screen place search: the user types into a search box, and the list shows matching home and
 * work favourites, up to 20 matching recent places, and the results of the app-wide location
 * search query. Typing writes the text into that shared query and asks it to fetch, and both the
 * text watcher and the query's observer rebuild the list through updateResults. A tapped item
 * arrives as a PlacesItem on the app event bus and is turned into a Location. That Location is
 * applied to the navigation start or end, or to the account's home or work destination, depending
 * on REQUEST_CODE, and then the search closes. Recent places live in a static list that is loaded
 * lazily from JSON in shared preferences and written back by saveRecentLocation.
 */
package nl.elletec.routeradar.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.AutoFetchable.FetchObserver;
import com.zaltaro.model.content.NoOpFetchObserver;
import com.zaltaro.model.operation.Operation;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestination;
import nl.elletec.routeradar.__legacy__.net.locations.Address;
import nl.elletec.routeradar.__legacy__.net.locations.Location;
import nl.elletec.routeradar.__legacy__.net.locations.LocationImpl;
import nl.elletec.routeradar.__legacy__.net.locations.LocationSearchQuery;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.controls.views.LocationSearchView;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.auth.AccountManager;
import nl.elletec.routeradar.places.adapter.PlacesAdapter;
import nl.elletec.routeradar.places.adapter.PlacesItem;

public class SearchFragment extends Fragment implements AnalyticsScreen {

    protected RecyclerView resultsList;
    protected PlacesAdapter resultsAdapter;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * A process-wide cache of recent places, shared by every instance. It is null until the first
     * loadRecentLocations call and is only ever replaced by a non-null list after that; volatile
     * makes a newly assigned list visible to other threads.
     */
    private static volatile List<Location> cachedLocations;

    LocationSearchView locationSearchView;

    /**
     * Reads the list from shared preferences once and then returns the same cached instance, which
     * callers change in place. If the preference is missing or Gson yields null, an empty
     * ArrayList is used, so callers never get null. A JSON parse exception is not caught here and
     * reaches the caller.
     */
    private static List<Location> loadRecentLocations()     {
        if (cachedLocations == null) {
            String cachedJson = MainApplication.context.getSharedPreferences("280c2448ee54ee92f87cfd739c7d120b", Context.MODE_PRIVATE)
                    .getString("326536ba5cad740addb48e7b8bd0211a", null);
            if (cachedJson != null) {
                // The TypeToken names LocationImpl as the element type, so Gson builds that class;
                // the result is then held as a List<Location>.
                cachedLocations = RouteradarApi.getInstance().getGson().fromJson(cachedJson, new TypeToken<List<LocationImpl>>(){}.getType());
            }
            if (cachedLocations == null) {
                cachedLocations = new ArrayList<>();
            }
        }

        return cachedLocations;
    }

    /**
     * Moves the location to the front of the recent list, trims the list to 40 entries and writes
     * all of it back as JSON. remove matches by Location's equals, so an equal entry is moved
     * rather than duplicated; for example, saving B into [A, B, C] gives [B, A, C].
     */
    public static void saveRecentLocation(Location location) {
        if (location == null) return;
        List<Location> locations = loadRecentLocations();
        locations.remove(location);
        locations.add(0, location);
        // Above 40 entries, a copy of the first 40 becomes the new cache, because subList alone is
        // only a view of the old list. Adding a 41st place therefore drops the oldest, last entry.
        if (locations.size() > 40) {
            locations = new ArrayList<>(locations.subList(0, 40));
            cachedLocations = locations;
        }
        // apply writes the preference asynchronously, but the in-memory cache already holds the
        // new order, so readers in this process see it at once.
        String toCache = RouteradarApi.getInstance().getGson().toJson(locations);
        RouteradarApplication.context
                .getSharedPreferences("280c2448ee54ee92f87cfd739c7d120b", Context.MODE_PRIVATE).edit()
                .putString("326536ba5cad740addb48e7b8bd0211a", toCache)
                .apply();
    }

    /**
     * REQUEST_CODE selects what applyLocation updates and whether favourites are offered. The
     * breadcrumb is optional, and trackScreen skips logging when it is absent.
     */
    public static Bundle createArguments(int identifier, int labelTextResId, int entryHintStringResId,
                                         String breadcrumb) {
        Bundle args = new Bundle();

        args.putInt("REQUEST_CODE", identifier);
        args.putInt("LABEL_RES_ID", labelTextResId);
        args.putInt("ENTRY_HINT_RES_ID", entryHintStringResId);

        if (breadcrumb != null) {
            args.putString("BREADCRUMB", breadcrumb);
        }
        return args;
    }

    /**
     * onCreateView, updateResults and applyLocation read the bundle without a null check, so args
     * should come from createArguments.
     */
    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the list when the shared search query finishes a fetch or changes. It is attached
     * only between onResume and onPause.
     */
    private FetchObserver locationObserver = new NoOpFetchObserver() {
        @Override
        public void notifyFinished(AutoFetchable source, Operation operation) {
            updateResults();
        }
        @Override
        public void notifyChanged(AutoFetchable source) {
            updateResults();
        }
        @Override
        public long getFetchEventMask() {
            return 516L;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.app_v4_fragment_one_box_search, container, false);

        Bundle args = getArguments();

        // On a fresh creation, the shared query is emptied so an earlier search does not show.
        // After a configuration change, the existing query is kept and restored into the entry
        // below.
        if (savedInstanceState == null) {
            MainApplication.getLocationSearchQuery().setQuery("");
            MainApplication.getLocationSearchQuery().invalidate(true);
        }

        locationSearchView = new LocationSearchView(view.findViewById(R.id.locationSearch));
        locationSearchView.setActionIcon(R.drawable.app_v4_ic_back);
        locationSearchView.setLabelText(args.getInt("LABEL_RES_ID"));
        // The shared query is restored into the entry before addEntryWatcher runs, so this initial
        // text does not reach the watcher.
        locationSearchView.setEntryText(MainApplication.getLocationSearchQuery().getQuery());
        locationSearchView.setHintText(args.getInt("ENTRY_HINT_RES_ID"));
        locationSearchView.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        locationSearchView.addEntryWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MainApplication.getLocationSearchQuery().setQuery(s.toString());
                MainApplication.getLocationSearchQuery().fetchIfNeeded();
                updateResults();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        resultsAdapter = new PlacesAdapter();
        resultsList = view.findViewById(R.id.one_box_search_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(layoutManager);
        resultsList.setAdapter(resultsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The entry gets focus on every resume. The observer is attached before fetchIfNeeded so
        // that the fetch's outcome reaches updateResults, and tapped items are handled only while
        // the fragment is resumed.
        locationSearchView.focusEntry();
        MainApplication.getLocationSearchQuery().addObserver(locationObserver);
        MainApplication.getLocationSearchQuery().fetchIfNeeded();
        updateResults();
        subscribeToSelections();
    }

    @Override
    public void onPause() {
        // Because the subscription is dropped here, a PlacesItem posted while the fragment is
        // paused is not handled by it.
        unsubscribe();
        MainApplication.getLocationSearchQuery().removeObserver(locationObserver);
        super.onPause();
    }

    /**
     * Builds the list in this order: home and work favourites, then a header and the recent
     * places, then a header and the search results. Sections with no items get no header. The
     * boolean passed to each create call is false only for the first entry of its own list and
     * true for every later one.
     */
    private void updateResults() {
        LocationSearchQuery searchQuery = MainApplication.getLocationSearchQuery();
        String query = searchQuery.getQuery();

        List<PlacesItem> recentItems = new ArrayList<>();
        List<Location> recentLocations = loadRecentLocations();
        // A null or empty query shows the first 20 recent places in stored order, newest first.
        // Otherwise only the names that contain the query are kept, still capped at 20.
        if (TextUtils.isEmpty(query)) {
            for (Location location : recentLocations) {
                recentItems.add(PlacesItem.createLocation(location, recentItems.size() != 0));
                if (recentItems.size() == 20) {
                    break;
                }
            }
        } else {
            for (Location location : recentLocations) {
                // A recent place without a name never matches a non-empty query.
                String name = location.getName();
                // Names and the query are lowercased with the Dutch locale, so case is ignored.
                if (name != null && name.toLowerCase(UiUtils.getDutchLocale()).contains(query.toLowerCase(UiUtils.getDutchLocale()))) {
                    recentItems.add(PlacesItem.createLocation(location, recentItems.size() != 0));
                    if (recentItems.size() == 20) {
                        break;
                    }
                }
            }
        }

        List<PlacesItem> foundItems = new ArrayList<>();
        // The search query is iterated directly for its results, and each one is cast to Location;
        // all results are shown, with no cap.
        for (Object result : searchQuery) {
            foundItems.add(PlacesItem.createLocation((Location) result, foundItems.size() != 0));
        }

        List<PlacesItem> items = new ArrayList<>();

        AccountManager accountManager = MainApplication.getAccountManager();
        if (accountManager.isLoggedIn()) {
            // Favourites are offered only when picking a navigation start or destination, not when
            // setting home or work itself.
            int requestCode = getArguments().getInt("REQUEST_CODE");
            if (requestCode == R.id.navigate_destination_location_item
                    || requestCode == R.id.navigate_start_location_item) {
                FavoriteDestination homeDestination = accountManager.getHomeDestination();
                if (homeDestination != null) {
                    Address address = homeDestination.getAddress();
                    // A favourite matches on its lowercased "address line, city" text. An empty
                    // query is contained in any string, so both favourites show before anything is
                    // typed.
                    String addressText = (address.getAddressLine() + ", " + address.getCity())
                            .toLowerCase(UiUtils.getDutchLocale());
                    if (addressText.contains(query.toLowerCase(UiUtils.getDutchLocale()))) {
                        items.add(PlacesItem.createHomeDestination(homeDestination, items.size() != 0));
                    }
                }

                FavoriteDestination workDestination = accountManager.getWorkDestination();
                if (workDestination != null) {
                    Address address = workDestination.getAddress();
                    String addressText = (address.getAddressLine() + ", " + address.getCity())
                            .toLowerCase(UiUtils.getDutchLocale());
                    if (addressText.contains(query.toLowerCase(UiUtils.getDutchLocale()))) {
                        items.add(PlacesItem.createWorkDestination(workDestination, items.size() != 0));
                    }
                }
            }
        }

        if (recentItems.size() > 0) {
            items.add(PlacesItem.createHeader(getString(R.string.places_header_recently_found), false));
            items.addAll(recentItems);
        }
        if (foundItems.size() > 0) {
            items.add(PlacesItem.createHeader(getString(R.string.places_header_found), false));
            items.addAll(foundItems);
        }
        resultsAdapter.setItems(items);

        // Scrolling to the top keeps the first entries visible after each rebuild, even if the
        // list had been scrolled down.
        if (items.size() > 0) {
            resultsList.scrollToPosition(0);
        }
    }

    /**
     * Taps reach this fragment as PlacesItem objects on the app-wide event bus, and every other
     * event type is filtered out. observeOn moves delivery to the main thread before
     * onResultSelected touches the views and models.
     */
    protected void subscribeToSelections() {
        subscriptions.add(EventBus.getInstance().getObservable().subscribeOn(Schedulers.io()).filter(new Predicate<Object>() {
            @Override
            public boolean test(Object o) throws Exception {
                return o instanceof PlacesItem;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                onResultSelected((PlacesItem) o);
            }
        }));
    }

    protected void unsubscribe() {
        // clear disposes the current subscriptions but keeps the container usable, so onResume can
        // subscribe again.
        subscriptions.clear();
    }

    /**
     * A favourite destination is first converted to a Location. Items carrying any other data type
     * are ignored, but the search still closes.
     */
    protected void onResultSelected(PlacesItem item) {
        Object data = item.getData();
        if (data instanceof Location) {
            applyLocation((Location) data);
        } else if (data instanceof FavoriteDestination) {
            selectFavoriteDestination((FavoriteDestination) data);
        }
        closeSearch();
    }

    protected void selectFavoriteDestination(FavoriteDestination favoriteDestination) {
        // Builds a Location from the favourite's address and point. Its name is "address line,
        // city", the same text updateResults matches favourites against.
        LocationImpl location = new LocationImpl();

        Address address = favoriteDestination.getAddress();
        GeoPoint geoPoint = favoriteDestination.getGeoPoint();

        location.setAddress(address);
        location.setGeoPoint(geoPoint);
        location.setName(address.getAddressLine() + ", " + address.getCity());

        applyLocation(location);
    }

    protected void applyLocation(Location location) {
        // Home and work are stored from the address plus coordinates, while the navigation start
        // and end take the whole Location.
        Address address = location.getAddress();
        GeoPoint point = location.getGeoPoint();
        double latitude = point.getLatitude();
        double longitude = point.getLongitude();
        Bundle args = getArguments();
        int identifier = args.getInt("REQUEST_CODE");
        // A request code that matches none of the cases changes nothing.
        switch (identifier) {
            case R.id.navigate_start_location_item:
                MainApplication.getNavigationRoute().setStart(location);
                break;
            case R.id.navigate_destination_location_item:
                MainApplication.getNavigationRoute().setEnd(location);
                break;
            case R.id.settings_my_routeradar_destinations_home:
                MainApplication.getAccountManager().setHomeDestination(address, latitude, longitude);
                break;
            case R.id.settings_my_routeradar_destinations_work:
                MainApplication.getAccountManager().setWorkDestination(address, latitude, longitude);
                break;
        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus, then leaves the screen through the
     * activity's back handling. Nothing happens when the fragment is detached.
     */
    public void closeSearch() {
        Activity activity = getActivity();
        if (activity != null) {
            View focusedView = activity.getWindow().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            activity.onBackPressed();
        }
    }

    @Override
    public void trackScreen() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        String breadCrumb = arguments.getString("BREADCRUMB");
        if (breadCrumb == null) {
            return;
        }
        // The breadcrumb becomes the page view's article name, with null passed for the second
        // argument.
        AnalyticsManager.getInstance().trackScreen(PageView.createArticle(breadCrumb, null));
    }
}

/*
 * Lets the user choose which primary and secondary road numbers from Config are included in a
 * traffic-list filter, shown in a searchable RecyclerView under one header per section. When the
 * fragment is recreated, its selections come from the saved instance state; otherwise they come
 * from private SharedPreferences. In both places a missing key means every road in that section is
 * selected, and both save paths follow the same rule. Typing a query narrows the visible rows, and
 * the save button persists the choice and closes the screen. While resumed, the fragment listens
 * on the EventBus for commands that reload one section from preferences.
 */
package nl.elletec.routeradar.trafficfilter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.application.events.Command;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.config.Config;
import nl.elletec.routeradar.report.holder.TrafficFilterAdapter;
import nl.elletec.routeradar.report.holder.TrafficFilterItem;
import nl.elletec.routeradar.ui.AnalyticsScreen;
import nl.elletec.routeradar.font.FontLoader;

public class TrafficFilterFragment extends Fragment implements AnalyticsScreen {

    protected RecyclerView resultList;

    protected TrafficFilterAdapter adapter;

    /**
     * Holds the bus subscription made in onResume. It is cleared rather than disposed in onPause,
     * so RxJava allows it to take a new subscription on the next resume.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Used both as the instance-state key and as the SharedPreferences key for the selected
     * primary roads.
     */
    private static final String EXTRA_PRIMARY_ROADS = "A";

    /**
     * Used both as the instance-state key and as the SharedPreferences key for the selected
     * secondary roads.
     */
    private static final String EXTRA_SECONDARY_ROADS = "N";

    /**
     * Header rows are built once in onCreate, and refreshList inserts each one only above a
     * section that has visible roads.
     */
    TrafficFilterItem primaryHeader;

    TrafficFilterItem secondaryHeader;

    /**
     * Full item list, one per entry of Config.PRIMARY_ROAD_NUMBERS in that order, regardless of
     * the query; refreshList derives the visible subset from it.
     */
    List<TrafficFilterItem> primaryRoads;

    List<TrafficFilterItem> secondaryRoads;

    protected AppCompatEditText queryField;

    protected AppCompatImageButton clearButton;

    /**
     * Current search text. It stays null until the field first changes, and null or empty both
     * show every road.
     */
    String filterQuery;

    /**
     * Argument key for the analytics prefix that trackScreen reads.
     */
    private static final String EXTRA_SCREEN_INDEX = "B";

    /**
     * @param screenIndex Analytics index prefix for the screen.
     */
    public static Bundle createArguments(String screenIndex) {
        // Pass the returned bundle to newInstance, which attaches it as the fragment arguments.
        Bundle args = new Bundle();
        args.putString(EXTRA_SCREEN_INDEX, screenIndex);
        return args;
    }

    /**
     * Creates a new fragment.
     *
     * @param args The fragment arguments.
     * @return The initialized fragment.
     */
    public static TrafficFilterFragment newInstance(Bundle args) {
        TrafficFilterFragment fragment = new TrafficFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        primaryHeader = TrafficFilterItem.ofHeader(R.string.traffic_list_filter_header_primary_road);
        secondaryHeader = TrafficFilterItem.ofHeader(R.string.traffic_list_filter_header_secondary_road);

        Set<String> savedPrimary;
        Set<String> savedSecondary;

        // After recreation the bundle takes precedence over preferences, so unsaved changes
        // survive. A key absent from the bundle gives null, which selects the whole section.
        if (savedInstanceState != null) {
            savedPrimary = toStringSet(savedInstanceState.getCharSequenceArrayList(EXTRA_PRIMARY_ROADS));
            savedSecondary = toStringSet(savedInstanceState.getCharSequenceArrayList(EXTRA_SECONDARY_ROADS));
        } else {
            savedPrimary = loadSelection(EXTRA_PRIMARY_ROADS);
            savedSecondary = loadSelection(EXTRA_SECONDARY_ROADS);
        }

        primaryRoads = new ArrayList<>();
        for (String road : Config.PRIMARY_ROAD_NUMBERS) {
            // A missing stored set means all roads were selected, as in onResetPending.
            boolean selected = savedPrimary == null || savedPrimary.contains(road);
            primaryRoads.add(TrafficFilterItem.ofPrimaryRoad(road, selected));
        }

        secondaryRoads = new ArrayList<>();
        for (String road : Config.SECONDARY_ROAD_NUMBERS) {
            boolean selected = savedSecondary == null || savedSecondary.contains(road);
            secondaryRoads.add(TrafficFilterItem.ofSecondaryRoad(road, selected));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_v4_fragment_traffic_list_filter, container, false);
        Typeface semiBold = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");
        Typeface regular = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        TextView title = view.findViewById(R.id.title);
        title.setTypeface(semiBold);

        adapter = new TrafficFilterAdapter();

        resultList = view.findViewById(R.id.traffic_list_filter_list);
        resultList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        resultList.setAdapter(adapter);

        AppCompatImageButton backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving, so edits are dropped and preferences keep the last saved
                // values.
                closeScreen();
            }
        });

        AppCompatButton saveButton = view.findViewById(R.id.save);
        saveButton.setTypeface(semiBold);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving must come first, because closeScreen ends the screen through
                // onBackPressed.
                saveSelection();
                closeScreen();
            }
        });

        queryField = view.findViewById(R.id.traffic_list_filter_query);
        queryField.setTypeface(regular);
        queryField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filters on every keystroke. The clear button also ends up here, because
                // setText("") fires this callback with empty text.
                applyQuery(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });

        clearButton = view.findViewById(R.id.traffic_list_filter_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryField.setText("");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and releasing in onPause means reset commands are only handled while
        // the screen is resumed. refreshList fills the adapter, which starts empty after
        // onCreateView.
        subscribeEvents();
        refreshList();
    }

    @Override
    public void onPause() {
        unsubscribeEvents();
        super.onPause();
    }

    protected void subscribeEvents() {

        // Only the two reset commands pass this filter, which is tested on an io thread; every
        // other bus event is dropped here.
        disposables.add(EventBus.getInstance().getObservable()
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object event) throws Exception {
                        if (event instanceof Command) {
                            switch (((Command) event).getType()) {
                                case TRAFFIC_LIST_FILTER_RESET_PENDING_PRIMARY_ROADS:
                                case TRAFFIC_LIST_FILTER_RESET_PENDING_SECONDARY_ROADS:
                                    return true;
                            }
                        }
                        return false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        // Runs on the main thread scheduler set just above,
                        // because it rebuilds the list and touches the adapter.
                        onResetPending(((Command) event).getType());
                    }
                }));

    }

    protected void unsubscribeEvents() {
        disposables.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Mirrors saveSelection: a section is written only when at least one road is deselected,
        // so a missing key on restore means all are selected. An empty list, where every road is
        // deselected, is still written.
        ArrayList<CharSequence> primarySelection = collectSelected(primaryRoads);
        if (primarySelection.size() != primaryRoads.size()) {
            outState.putCharSequenceArrayList(EXTRA_PRIMARY_ROADS, primarySelection);
        }

        ArrayList<CharSequence> secondarySelection = collectSelected(secondaryRoads);
        if (secondarySelection.size() != secondaryRoads.size()) {
            outState.putCharSequenceArrayList(EXTRA_SECONDARY_ROADS, secondarySelection);
        }
    }

    /**
     * Returns the road strings of the selected items in list order. Like refreshList, it assumes
     * each item's getItem() is a road String.
     */
    protected ArrayList<CharSequence> collectSelected(List<TrafficFilterItem> allItems) {
        ArrayList<CharSequence> selectedItems = new ArrayList<>();
        for (TrafficFilterItem road : allItems) {
            if (road.isSelected()) {
                selectedItems.add((String) road.getItem());
            }
        }
        return selectedItems;
    }

    /**
     * Keeps null as null, so callers can tell "nothing stored", which means all selected, apart
     * from an empty selection. Duplicate entries collapse in the set.
     */
    protected static Set<String> toStringSet(ArrayList<CharSequence> sequences) {

        if (sequences == null) {
            return null;
        }

        Set<String> items = new HashSet<>();
        for (CharSequence item : sequences) {
            items.add(item.toString());
        }
        return items;
    }

    protected void applyQuery(String query) {
        // Stored so that later refreshList calls, such as the one in onResume, keep applying it.
        this.filterQuery = query;
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        this.clearButton.setVisibility(TextUtils.isEmpty(filterQuery) ? View.INVISIBLE : View.VISIBLE);
        refreshList();
    }

    protected void onResetPending(Command.CommandType type) {
        switch (type) {

            case TRAFFIC_LIST_FILTER_RESET_PENDING_PRIMARY_ROADS: {

                // Rebuilds the section from preferences alone, dropping unsaved changes to it. A
                // missing key selects every road, as in onCreate.
                Set<String> savedPrimary = loadSelection(EXTRA_PRIMARY_ROADS);
                primaryRoads.clear();
                for (String road : Config.PRIMARY_ROAD_NUMBERS) {
                    boolean selected = savedPrimary == null || savedPrimary.contains(road);
                    primaryRoads.add(TrafficFilterItem.ofPrimaryRoad(road, selected));
                }
                refreshList();

                break;
            }
            case TRAFFIC_LIST_FILTER_RESET_PENDING_SECONDARY_ROADS: {

                Set<String> savedSecondary = loadSelection(EXTRA_SECONDARY_ROADS);
                secondaryRoads.clear();
                for (String road : Config.SECONDARY_ROAD_NUMBERS) {
                    boolean selected = savedSecondary == null || savedSecondary.contains(road);
                    secondaryRoads.add(TrafficFilterItem.ofSecondaryRoad(road, selected));
                }
                refreshList();

                break;
            }
        }
    }

    protected void refreshList() {

        // The query is upper-cased with this locale before matching, so the case of the typed text
        // is ignored but the road strings are compared as they are.
        Locale dutchLocale = UiUtils.getDutchLocale();

        List<TrafficFilterItem> visiblePrimaryRoads = new ArrayList<>();
        for (TrafficFilterItem road : primaryRoads) {
            // Substring match: for example, the query "a1" becomes "A1" and keeps both "A1" and
            // "A12".
            if (TextUtils.isEmpty(filterQuery) || ((String) road.getItem()).contains(filterQuery.toUpperCase(dutchLocale))) {
                visiblePrimaryRoads.add(road);
            }
        }

        List<TrafficFilterItem> visibleSecondaryRoads = new ArrayList<>();
        for (TrafficFilterItem road : secondaryRoads) {
            if (TextUtils.isEmpty(filterQuery) || ((String) road.getItem()).contains(filterQuery.toUpperCase(dutchLocale))) {
                visibleSecondaryRoads.add(road);
            }
        }

        List<TrafficFilterItem> visibleItems = new ArrayList<>();
        // A header is added only when its section has matches, so a query with no matches yields
        // an empty list with no headers.
        if (visiblePrimaryRoads.size() > 0) {
            visibleItems.add(primaryHeader);
            visibleItems.addAll(visiblePrimaryRoads);
        }
        if (visibleSecondaryRoads.size() > 0) {
            visibleItems.add(secondaryHeader);
            visibleItems.addAll(visibleSecondaryRoads);
        }

        adapter.setItems(visibleItems);
        // Jumps back to the top after each refresh, and is skipped when the list is empty because
        // there is no position 0.
        if (visibleItems.size() > 0) {
            resultList.scrollToPosition(0);
        }
    }

    private static Set<String> loadSelection(String preferenceKey) {
        // Returns null when the key is absent, and callers read that as "all roads selected".
        return preferences().getStringSet(preferenceKey, null);
    }

    public static SharedPreferences preferences() {
        // All selection state lives in this private preferences file. It is opened through the
        // application context, so the static accessors work without a fragment instance.
        return RouteradarApplication.context.getSharedPreferences("7b39e5f46d90bb92642821190948fa8a", Context.MODE_PRIVATE);
    }

    /**
     * Lets other code read the saved primary filter without this fragment; null means every road
     * counts as selected.
     */
    public static Set<String> savedPrimaryRoads() {
        return loadSelection(EXTRA_PRIMARY_ROADS);
    }

    public static Set<String> savedSecondaryRoads() {
        return loadSelection(EXTRA_SECONDARY_ROADS);
    }

    private void saveSelection() {

        SharedPreferences preferences = preferences();

        // Example: with five primary roads and three ticked, those three are stored. With all five
        // ticked, the key is removed instead, so any road not in a stored set would otherwise
        // start unselected.
        Set<String> primarySelection = toStringSet(collectSelected(primaryRoads));
        if (primarySelection.size() != primaryRoads.size()) {
            // commit() writes synchronously on this thread, before closeScreen runs.
            preferences.edit().putStringSet(EXTRA_PRIMARY_ROADS, primarySelection).commit();
        } else if (preferences.contains(EXTRA_PRIMARY_ROADS)) {
            preferences.edit().remove(EXTRA_PRIMARY_ROADS).commit();
        }

        Set<String> secondarySelection = toStringSet(collectSelected(secondaryRoads));
        if (secondarySelection.size() != secondaryRoads.size()) {
            preferences.edit().putStringSet(EXTRA_SECONDARY_ROADS, secondarySelection).commit();
        } else if (preferences.contains(EXTRA_SECONDARY_ROADS)) {
            preferences.edit().remove(EXTRA_SECONDARY_ROADS).commit();
        }
    }

    protected void closeScreen() {

        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, and then nothing happens.
        if (activity != null) {

            // hide keyboard
            View view = activity.getWindow().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // exit fragment
            activity.onBackPressed();
        }
    }

    @Override
    public void trackScreen() {
        // Falls back to "verkeerslijst.files" when there are no arguments or no prefix in them.
        // The page index is the prefix plus ".filter", so createArguments("x") reports "x.filter".
        Bundle args = this.getArguments();
        String screenIndex = "verkeerslijst.files";
        if (args != null) {
            screenIndex = args.getString(EXTRA_SCREEN_INDEX, "verkeerslijst.files");
        }
        AnalyticsManager.getInstance().trackScreen(PageView.createIndex(screenIndex + ".filter"));
    }
}

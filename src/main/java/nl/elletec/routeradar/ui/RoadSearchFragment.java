/*
 * Builds a road picker. onCreateView takes the preselected road from saved state or the arguments,
 * fills a ChoiceAdapter with the primary and then the secondary road numbers, and sets up a
 * LocationSearchView whose typed text filters that list. Picking a road sends it to the target
 * fragment if that fragment implements ResultCallback, with the target request code, and then
 * hides the keyboard and goes back. onSaveInstanceState writes the current selection under the
 * same key as the initial argument, so a recreated view reads it the same way.
 */
package nl.elletec.routeradar.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.choice.ChoiceAdapter;
import nl.elletec.routeradar.controls.views.LocationSearchView;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.config.Config;

/**
 * A fragment for selecting a road from a filterable list.  The selected road is passed to the
 * target fragment's {@link ResultCallback} with the target request code.
 */

public class RoadSearchFragment extends Fragment
        implements AnalyticsScreen
{
	/**
	 * Key under which createArgs stores the result code.
	 */
	protected static final String RESULT_REQUEST_CODE_ARGUMENT = "RC";
	/**
	 * Shared key for the road in the argument bundle and in the saved instance state.
	 */
	protected static final String ROAD_NAMES_ARGUMENT = "RN";

	private ChoiceAdapter<String> adapter;
	private LocationSearchView toolbar;
	private RecyclerView list;

    /**
     * Creates the argument bundle.
     *
     * @param resultCode
     *            code which will be sent to callback
     * @param roadNames
     *            road number strings
     * @return Bundle of all the arguments for this fragment
     */
    public static Bundle createArgs(int resultCode, String roadNames)
    {
        Bundle args = new Bundle();
        args.putInt(RESULT_REQUEST_CODE_ARGUMENT, resultCode);
        // With a null roadNames the key is left out, so onCreateView later reads null for the
        // selected road.
        if (roadNames != null)
        {
            args.putString(ROAD_NAMES_ARGUMENT, roadNames);
        }
        return args;
    }

    /**
     * Creates a new RoadSearchFragment instance with the given
     * arguments.
     *
     * @param args
     *            The arguments passed on creation
     * @return The new fragment
     */
    public static RoadSearchFragment newInstance(Bundle args)
    {
        RoadSearchFragment fragment = new RoadSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.app_v4_fragment_road_search, container, false);

        Bundle args = this.getArguments();
        // Saved state takes priority over the arguments. If state was saved with no selection, the
        // key is absent and this gives null, not the argument value.
        final String selectedRoad = (savedInstanceState != null) ? savedInstanceState.getString(ROAD_NAMES_ARGUMENT) : args.getString(ROAD_NAMES_ARGUMENT);

        // Primary numbers are added before secondary ones, so they appear first in the list.
        List<String> roadNumbers = new ArrayList<>();
        roadNumbers.addAll(Arrays.asList(Config.PRIMARY_ROAD_NUMBERS));
        roadNumbers.addAll(Arrays.asList(Config.SECONDARY_ROAD_NUMBERS));
        adapter = new ChoiceAdapter<>(getContext(), roadNumbers, selectedRoad);

        list = view.findViewById(R.id.road_search_list);
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            list.setLayoutManager(layoutManager);
            list.setAdapter(adapter);
        }

        toolbar = new LocationSearchView(view.findViewById(R.id.road_search));
        toolbar.setActionIcon(R.drawable.app_v4_ic_back);
        toolbar.setLabelText(R.string.road_search_label);
        toolbar.setHintText(R.string.road_search_hint);
        // A non-null listener also enables the action button, which setActionListener ties to the
        // listener being present.
        toolbar.setActionListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboardAndGoBack();
            }
        });
        toolbar.addEntryWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Filters on every change using the whole current text. For example, typing "1"
                // after "A" filters by "A1", not by "1".
                adapter.applyFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        adapter.setOnSelectionChangedListener(new ChoiceAdapter.OnSelectionChangedListener<String>()
        {
            @Override
            public void onSelectionChanged(ChoiceAdapter<String> adapter, String selected)
            {
                Fragment target = getTargetFragment();
                // When the target is missing or lacks the callback, the selection is not
                // delivered, but the screen still closes below.
                if (target != null && target instanceof ResultCallback)
                {
                    int requestCode = getTargetRequestCode();
                    ((ResultCallback) target).onResult(requestCode, RoadSearchFragment.this.adapter.getSelected());
                }
                // Runs after the result is delivered, so the target receives the road before the
                // back navigation happens.
                hideKeyboardAndGoBack();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        String selectedRoad = adapter.getSelected();
        // Only a non-null selection is written, which leads to the null case on restore described
        // above.
        if (selectedRoad != null)
        {
        	outState.putString(ROAD_NAMES_ARGUMENT, selectedRoad);
        }
    }

    protected void hideKeyboardAndGoBack()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // Hiding the keyboard needs a window token, taken from the focused view. With nothing
            // focused, only the back step runs.
            View focusedView = activity.getWindow().getCurrentFocus();
            if (focusedView != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // When the fragment has no activity, neither step runs and the screen stays open.
            activity.onBackPressed();
        }
    }

    @Override
    public void trackScreen()
    {
        // Reports a fixed page name with a null type, whatever road is selected.
        AnalyticsManager.getInstance().trackScreen(PageView.createArticle("meldingen.wegspecifiek.selecteerweg", null));
    }
}

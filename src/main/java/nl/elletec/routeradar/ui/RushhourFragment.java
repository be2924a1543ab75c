/*
 * Shows a traffic summary sheet with the current jam count, the total jam length, the
 * speed-control count and trend arrows, plus a rush-hour description and up to two predictions.
 * While it is resumed, the fragment registers observers on the application-wide report-count model
 * and prediction collection and starts a fetch on each. It then renders whatever data they already
 * hold, and each observer callback re-renders its own section. Views are looked up once in
 * onCreateView and kept in fields, so both update methods assume onCreateView has run before
 * onResume. Tapping any of the three counts posts an event that asks the app to switch to the
 * traffic list with a matching tab filter.
 */
package nl.elletec.routeradar.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.content.AutoFetchable.FetchObserver;
import com.zaltaro.model.content.NoOpFetchObserver;
import com.zaltaro.model.operation.Operation;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.reports.count.ReportCountModel;
import nl.elletec.routeradar.__legacy__.net.reports.predictions.RushhourPrediction;
import nl.elletec.routeradar.__legacy__.net.reports.predictions.RushhourPredictionCollection;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.font.FontLoader;

public class RushhourFragment extends Fragment {
    /**
     * These view references are set in onCreateView and read by updateTrafficCounts and
     * updateRushhourPredictions on every refresh.
     */
    TextView jamCountView;
    TextView jamLengthView;
    ImageView jamCountTrendIcon;
    ImageView jamLengthTrendIcon;
    TextView speedControlCountView;

    View rushhourDescriptionLayout;
    TextView rushhourDescriptionContent;

    View rushhourPredictionsLayout;
    TextView currentPredictionTitle;
    ImageView currentPredictionIcon;
    TextView nextPredictionTitle;
    ImageView nextPredictionIcon;

    static int reportCount;

    /**
     * Re-renders the three counts and trend icons whenever the report-count model finishes a fetch
     * or reports a change. It is added in onResume and removed in onPause, so it only fires while
     * the fragment is resumed.
     */
    private FetchObserver trafficObserver = new NoOpFetchObserver() {
        @Override
        public void notifyFinished(AutoFetchable source, Operation operation) {
            updateTrafficCounts();
        }
        @Override
        public void notifyChanged(AutoFetchable source) {
            updateTrafficCounts();
        }
        @Override
        public long getFetchEventMask() {
            // The mask selects which fetch events reach this observer; both observers in this
            // fragment return the same value.
            return 516L;
        }
    };

    /**
     * Re-renders the description and prediction rows on the same fetch events, for the rush-hour
     * prediction collection.
     */
    private FetchObserver rushhourObserver = new NoOpFetchObserver() {
        @Override
        public void notifyFinished(AutoFetchable source, Operation operation) {
            updateRushhourPredictions();
        }
        @Override
        public void notifyChanged(AutoFetchable source) {
            updateRushhourPredictions();
        }
        @Override
        public long getFetchEventMask() {
            return 516L;
        }
    };

    /**
     * Takes no arguments, because the fragment reads all its data from the MainApplication models
     * rather than from a bundle.
     */
    public static RushhourFragment newInstance() {
        return new RushhourFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.app_v4_fragment_bottom_sheet, container, false);

        // Three weights of one typeface are applied per view: medium for the numbers, semibold for
        // the titles and regular for the description body.
        Typeface base = FontLoader.loadTypeface(getContext().getApplicationContext(),"font/rtl_graphiktt_regular.ttf");
        Typeface medium = FontLoader.loadTypeface(getContext().getApplicationContext(),"font/rtl_graphiktt_medium.ttf");
        Typeface semibold = FontLoader.loadTypeface(getContext().getApplicationContext(),"font/rtl_graphiktt_semibold.ttf");

        jamCountView = view.findViewById(R.id.traffic_jam_count);
        jamCountView.setTypeface(medium);
        // Both jam views post the same event, which opens the traffic list on the jam filter; the
        // speed-control view differs only in its filter id.
        jamCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_traffic_list);
                arguments.putInt("REPORT_TAB_FILTER_ID", R.id.report_tab_filter_jam);
                // The bundle carries the bottom-navigation item to select and the report tab
                // filter to apply, under the keys the SELECT_BOTTOM_NAVIGATION_ITEM event is
                // posted with.
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM, arguments));
            }
        });
        jamLengthView = view.findViewById(R.id.traffic_jam_length);
        jamLengthView.setTypeface(medium);
        jamLengthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_traffic_list);
                arguments.putInt("REPORT_TAB_FILTER_ID", R.id.report_tab_filter_jam);
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM, arguments));
            }
        });
        // The trend icons get no typeface or listener here; updateTrafficCounts sets their
        // drawables.
        jamCountTrendIcon = view.findViewById(R.id.traffic_jam_count_trend);
        jamLengthTrendIcon = view.findViewById(R.id.traffic_jam_length_trend);
        speedControlCountView = view.findViewById(R.id.speedcontrol_count);
        speedControlCountView.setTypeface(medium);
        speedControlCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_traffic_list);
                arguments.putInt("REPORT_TAB_FILTER_ID", R.id.report_tab_filter_speedcontrol);
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM, arguments));
            }
        });

        // The description and predictions are nested layouts whose children are looked up inside
        // them. updateRushhourPredictions then shows or hides each layout as a whole.
        rushhourDescriptionLayout = view.findViewById(R.id.rushhour_description);
        // The section titles are only styled here and never changed later, so they stay local
        // variables.
        TextView descriptionTitle = rushhourDescriptionLayout.findViewById(R.id.rushhour_description_title);
        descriptionTitle.setTypeface(semibold);
        rushhourDescriptionContent = rushhourDescriptionLayout.findViewById(R.id.rushhour_description_content);
        rushhourDescriptionContent.setTypeface(base);

        rushhourPredictionsLayout = view.findViewById(R.id.rushhour_predictions);
        TextView predictionsTitle = rushhourPredictionsLayout.findViewById(R.id.rushhour_predictions_title);
        predictionsTitle.setTypeface(semibold);
        currentPredictionTitle = rushhourPredictionsLayout.findViewById(R.id.rushhour_predictions_current_title);
        currentPredictionTitle.setTypeface(semibold);
        currentPredictionIcon = rushhourPredictionsLayout.findViewById(R.id.rushhour_predictions_current_icon);
        nextPredictionTitle = rushhourPredictionsLayout.findViewById(R.id.rushhour_predictions_next_title);
        nextPredictionTitle.setTypeface(semibold);
        nextPredictionIcon = rushhourPredictionsLayout.findViewById(R.id.rushhour_predictions_next_icon);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before fetch puts the observer in place when that fetch reports back. The
        // direct call afterwards shows the model's current values without waiting for the fetch.
        MainApplication.getReportCountModel().addObserver(trafficObserver);
        MainApplication.getReportCountModel().fetch();
        updateTrafficCounts();
        // The prediction collection follows the same order: observe, fetch, then render the
        // current state.
        MainApplication.getRushhourPredictions().addObserver(rushhourObserver);
        MainApplication.getRushhourPredictions().fetch();
        updateRushhourPredictions();
    }

    @Override
    public void onPause() {
        // Removing both observers here pairs with the additions in onResume. It stops the
        // long-lived models from calling into this fragment's views while it is paused.
        MainApplication.getReportCountModel().removeObserver(trafficObserver);
        MainApplication.getRushhourPredictions().removeObserver(rushhourObserver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the model's current numbers into the three count views and picks a trend icon for jam
     * count and jam length. It is called from onResume and from trafficObserver, so it needs the
     * views from onCreateView and an attached fragment for getString and getContext.
     */
    private void updateTrafficCounts() {
        ReportCountModel model = MainApplication.getReportCountModel();
        jamCountView.setText(getString(R.string.traffic_jam_count_format, model.getTrafficJamCount()));
        // The jam length is divided by 1000d and rounded to a whole number before formatting. For
        // example, 12650 gives 12.65 and shows 13, while 12499 shows 12. The d suffix keeps the
        // division in floating point, so integer division cannot cut off the fraction before
        // rounding.
        jamLengthView.setText(getString(R.string.traffic_jam_length_format, Math.round(model.getTrafficJamLength() / 1000d)));
        speedControlCountView.setText(getString(R.string.speedcontrol_count_format, model.getSpeedcontrolCount()));

        int jamCountTrend = model.getTrafficJamCountTrend();
        // Only the sign of the trend matters: a negative value shows the down arrow, a positive
        // value the up arrow and zero the neutral icon. So trends of -3 and -1 look the same.
        if (jamCountTrend < 0) {
            jamCountTrendIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.legacy_report_trend_down_arrow));
        } else if (jamCountTrend > 0) {
            jamCountTrendIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.legacy_report_trend_up_arrow));
        } else {
            jamCountTrendIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.legacy_report_trend_neutral));
        }

        // The jam-length trend uses the same three-way sign rule as the count trend.
        int jamLengthTrend = model.getTrafficJamLengthTrend();
        if (jamLengthTrend < 0) {
            jamLengthTrendIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.legacy_report_trend_down_arrow));
        } else if (jamLengthTrend > 0) {
            jamLengthTrendIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.legacy_report_trend_up_arrow));
        } else {
            jamLengthTrendIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.legacy_report_trend_neutral));
        }
    }

    /**
     * Builds the label for one prediction by filling the format string with a time-of-day phrase
     * and an intensity word.
     */
    private String describePrediction(RushhourPrediction prediction) {
        String timeOfDay = "";
        // Only today and tomorrow get localized phrases for Morning and Evening. An Unknown day
        // part falls back to the prediction's raw day-part text, and any other day part leaves
        // timeOfDay empty.
        if (prediction.isToday()) {
            switch (prediction.getDayPart()) {
                case Morning:
                    timeOfDay = getString(R.string.rushhour_prediction_this_morning);
                    break;
                case Evening:
                    timeOfDay = getString(R.string.rushhour_prediction_this_evening);
                    break;
                case Unknown:
                    timeOfDay = prediction.getRawDayPart();
                    break;
                default:
                    break;
            }
        } else if (prediction.isTomorrow()) {
            switch (prediction.getDayPart()) {
                case Morning:
                    timeOfDay = getString(R.string.rushhour_prediction_tomorrow_morning);
                    break;
                case Evening:
                    timeOfDay = getString(R.string.rushhour_prediction_tomorrow_evening);
                    break;
                case Unknown:
                    timeOfDay = prediction.getRawDayPart();
                    break;
                default:
                    break;
            }
        } else {
            // A prediction for neither today nor tomorrow always uses the raw day-part text,
            // whatever its parsed day part is.
            timeOfDay = prediction.getRawDayPart();
        }

        String type = "";
        switch (prediction.getType()) {
            // Unknown and None share the "none" string, so an unparsed type reads the same as no
            // rush hour.
            case Unknown:
            case None:
                type = getString(R.string.rushhour_prediction_none);
                break;
            case Light:
                type = getString(R.string.rushhour_prediction_light);
                break;
            case Normal:
                type = getString(R.string.rushhour_prediction_normal);
                break;
            case Heavy:
                type = getString(R.string.rushhour_prediction_heavy);
                break;
            case Extreme:
                type = getString(R.string.rushhour_prediction_extreme);
                break;
            default:
                break;
        }
        // For example, a Heavy prediction for this evening fills the format with the this-evening
        // string and the heavy string, in that order.
        return getString(R.string.rushhour_prediction_format, timeOfDay, type);
    }

    /**
     * Picks the icon by intensity; Unknown, None and any unlisted type all get the "none" icon,
     * which matches the wording chosen in describePrediction. AppCompatResources is used here,
     * unlike the ContextCompat calls for the trend icons, so vector drawables also load on older
     * platform versions.
     */
    private Drawable predictionIcon(RushhourPrediction prediction) {
        switch (prediction.getType()) {
            case Light:
                return AppCompatResources.getDrawable(getContext(), R.drawable.app_v4_rushhour_type_light);
            case Normal:
                return AppCompatResources.getDrawable(getContext(), R.drawable.app_v4_rushhour_type_normal);
            case Heavy:
                return AppCompatResources.getDrawable(getContext(), R.drawable.app_v4_rushhour_type_heavy);
            case Extreme:
                return AppCompatResources.getDrawable(getContext(), R.drawable.app_v4_rushhour_type_extreme);
            case Unknown:
            case None:
            default:
                return AppCompatResources.getDrawable(getContext(), R.drawable.app_v4_rushhour_type_none);
        }
    }

    /**
     * The first element of the collection feeds both the description block and the
     * current-prediction row, and the second element, if present, feeds the next row. With an
     * empty collection both blocks are hidden. With exactly one element, only the next row's title
     * and icon are hidden.
     */
    private void updateRushhourPredictions() {
        RushhourPredictionCollection collection = MainApplication.getRushhourPredictions();
        // Index 0 is treated as the current prediction; the cast is needed because get is used
        // through the collection's own element type.
        RushhourPrediction description = (collection.size() > 0) ? (RushhourPrediction) collection.get(0) : null;

        if (description != null) {
            rushhourDescriptionLayout.setVisibility(View.VISIBLE);
            rushhourDescriptionContent.setText(description.getDescription());
            rushhourPredictionsLayout.setVisibility(View.VISIBLE);
            currentPredictionTitle.setText(describePrediction(description));
            currentPredictionIcon.setImageDrawable(predictionIcon(description));
            RushhourPrediction next = (collection.size() > 1) ? (RushhourPrediction) collection.get(1) : null;

            if (next != null) {
                nextPredictionTitle.setText(describePrediction(next));
                nextPredictionTitle.setVisibility(View.VISIBLE);
                nextPredictionIcon.setImageDrawable(predictionIcon(next));
                nextPredictionIcon.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the missing next row takes up no space.
                nextPredictionTitle.setVisibility(View.GONE);
                nextPredictionIcon.setVisibility(View.GONE);
            }

        } else {
            // Hiding the whole layouts also hides any text left over from an earlier, non-empty
            // update.
            rushhourDescriptionLayout.setVisibility(View.GONE);
            rushhourPredictionsLayout.setVisibility(View.GONE);
        }
    }

}

/*
 * Shows one report in a dialog that closes itself after a countdown. The report arrives as JSON in
 * the arguments and is parsed in onCreateView. It is drawn on a small map with panning turned off
 * once the map is ready, and its texts are bound in onResume through the inner ReportDetailsViews
 * helper. onMapReady starts the auto-close timer; onPause and a tap on the map overlay stop it.
 * When the report is isUGC and the last known location lies within the configured feedback radius,
 * confirm and flag buttons appear; each sends a request and closes the dialog without waiting. If
 * parsing yields null, onResume dismisses the dialog.
 */
package nl.elletec.routeradar.__legacy__.ui.reports;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapViewHolder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.map.MapViewListener;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;
import nl.elletec.routeradar.__legacy__.net.drive.DriveContext;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.net.reports.ReportImpl;
import nl.elletec.routeradar.__legacy__.ui.dialog.AutoCloseDialog;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.api.RouteradarApi;

public class ReportDetailsFragment extends AutoCloseDialog implements MapViewListener {

    /**
     * Receives onResume and onPause from this fragment's lifecycle and reports readiness back
     * through onMapReady.
     */
    private RouteradarBaseMapView mapView;

    /** Holds report properties. */
    private Report report;

    /** Prefix for the analytics page name. */
    private String analyticsPrefix;


    /**
     * Only the frameless style is set here; arguments are left to the caller, as newInstance does.
     */
    public static ReportDetailsFragment newEmptyInstance() {
        ReportDetailsFragment fragment = new ReportDetailsFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return fragment;
    }


    /**
     * The prefix key is left out when the prefix is null, so onCreateView then reads null and
     * createAnalyticsEvent returns no page view.
     */
    public static ReportDetailsFragment newInstance(String jsonReport, String analyticsPrefix) {
        ReportDetailsFragment fragment = newEmptyInstance();
        Bundle args = new Bundle();
        args.putString("b5034a8e1d16de4370b2c1398f93e4f9", jsonReport);
        if (analyticsPrefix != null) {
            args.putString("75841aa4762cdac5c27ce03d36442089", analyticsPrefix);
        }
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legacy_reports_details_dialog_fragment, container, false);

        // A countdown of 10 is bound to the transparent header with the close message; the timer
        // itself is started only later, in onMapReady.
        startCountdownOn(
                (ScrollView)view.findViewById(R.id.reportDetailsScrollView),
                (TextView)view.findViewById(R.id.reportDetailsTransparentHeaderTextView),
                10, R.string.report_details_close_message);

        // MapView
        mapView = (RouteradarBaseMapView)view.findViewById(R.id.reportDetailsMapView);
        // Registering this fragment is what makes onMapReady fire for it.
        mapView.setMapListener(this);
        // The map uses the day theme whatever the time of day.
        mapView.setMapThemeOverride("day");

        // Stop auto-close timer on map tap.
        View mapOverlayView = view.findViewById(R.id.mapOverlayView);
        mapOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing here restarts the countdown after a tap; only onMapReady calls
                // startTimer.
                stopTimer();
            }
        });

        RouteradarApi restApi = RouteradarApi.getInstance();

        String jsonReport = getArguments().getString("b5034a8e1d16de4370b2c1398f93e4f9");
        // The report is parsed each time the view is created; a null result hides both feedback
        // buttons below and makes onResume dismiss.
        report = (Report) restApi.fromJson(jsonReport, ReportImpl.class);

        analyticsPrefix = getArguments().getString("75841aa4762cdac5c27ce03d36442089");

        // Enable confirm and flag buttons if the user is in the vicinity of the reported problem.
        float reportFeedbackRadius = restApi.config.getReportFeedbackRadius();
        boolean enableFeedback = (report != null)
                && report.isUGC()
                && report.withinRadius(RouteradarApplication.sessionState.getLastLocation(), reportFeedbackRadius);

        // Both buttons share the one enableFeedback condition; GONE rather than INVISIBLE means a
        // hidden button takes no space.
        Button flagButton = (Button)view.findViewById(R.id.reportDetailsFlagIncorrectButton);
        if (enableFeedback) {
            flagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagReport();
                }
            });
        }
        else {
            flagButton.setVisibility(View.GONE);
        }

        Button confirmButton = (Button)view.findViewById(R.id.reportDetailsConfirmButton);
        if (enableFeedback) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmReport();
                }
            });
        }
        else {
            confirmButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onMapReady(SKMapViewHolder mapViewHolder) {

        // With a null report the map keeps its default view, but panning is still switched off and
        // the timer still starts.
        if (report != null) {
            BoundingBoxE6 boundingBox = report.getBoundingBox();
            if (boundingBox != null) {
                // Fit to bounding box
                mapView.fitToBoundingBox(boundingBox);
            }
            else {
                // Center approximately around report area
                GeoPoint geoPoint = report.getGeoPoint();
                // Without a bounding box the map centers on the report's single point at zoom 14.
                mapView.centerOn(geoPoint, 14.0f);
            }
        }

        // Panning and inertia panning are both off, so the map stays on the report; zoom is not
        // changed here.
        SKMapSettings mapSettings = mapView.getMapSurfaceView().getMapSettings();
        mapSettings.setMapPanningEnabled(false);
        mapSettings.setInertiaPanningEnabled(false);

        // The auto-close countdown starts only once the map is ready, not when the view is
        // created.
        startTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment is shown as a dialog its window is stretched to full screen; when it
        // is placed in a container, as ReportDetailsActivity does, getShowsDialog is false and the
        // container decides the size.
        if (getShowsDialog()) {
            getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        if (mapView != null) {
            // Forwards the fragment's resume to the map view.
            mapView.onResume();
        }

        if (report != null) {
            // Binding is redone on every resume, but the report object itself is parsed only in
            // onCreateView.
            mapView.setReports(Collections.singletonList(report));

            // A new helper is built on each resume and looks its views up in the current fragment
            // view.
            ReportDetailsViews views = new ReportDetailsViews(getActivity(), getView());
            views.showLengthDelaySpeed(report.getTotalLength(), report.getTotalDelay(), report.getTotalAvgSpeed());
            views.showTrend(report.getTotalDelayTrend(), report.getTotalLengthTrend());
            views.showConfirmation(report.isUGC(), report.getConfirmTimestamp(), report.getConfirmCount());
            views.showSummary(report);
            views.setAreaDetailText(report.getAreaDetail());
            views.showTimePeriod(report.getStartDatetime(), report.getEndDatetime());
            views.showDescription(report);
            views.setAdviceText(report.getAdvice());
            views.setReportedByText(report.getReportedBy());

            // A page view is tracked on every resume where a report is shown.
            AnalyticsManager.getInstance().trackScreen(createAnalyticsEvent());
        }
        else {
            // There is no report to show, so the dialog closes at once.
            dismiss();
        }
    }

    @Override
    public void onPause() {
        // The timer stops first so it cannot close the dialog while paused; it is started again
        // only from onMapReady.
        stopTimer();

        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    /**
     * Called by the confirm button.
     */
    public void confirmReport() {
        RouteradarApi restApi = RouteradarApi.getInstance();
        Report.Confirm confirm = new Report.Confirm(DriveContext.currentDriveContext(), true);

        // The request is fired and the dialog closed right away; the callbacks only log the
        // result.
        restApi.reportsEndpoint.confirm(report.getServerId(), confirm).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("ReportDetailsDialogF", "Report confirm success");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("ReportDetailsDialogF", "Report confirm failure");
            }
        });

        // Closing does not wait for the server, so the user gets no success or failure feedback.
        closeDialog();
    }

    /**
     * Called by the flag incorrect button.
     */
    public void flagReport() {
        RouteradarApi restApi = RouteradarApi.getInstance();
        // The flag reason is always INCORRECT here, the only kind of flag this dialog sends.
        Report.Flag flag = new Report.Flag(DriveContext.currentDriveContext(), Report.Flag.INCORRECT);

        // Same pattern as confirmReport: the callbacks only log, and the dialog closes without
        // waiting for the server.
        restApi.reportsEndpoint.flag(report.getServerId(), flag).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("ReportDetailsDialogF", "Report flag success");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("ReportDetailsDialogF", "Report flag failure");
            }
        });

        closeDialog();
    }

    /**
     * Rotation, like moving and zooming, needs no action here.
     */
    @Override
    public void onMapRotated(float bearing) {
    }

    /**
     * Moving and zooming the map need no action here.
     */
    @Override
    public void onMapMoved() {
    }

    @Override
    public void onMapZoomed() {
    }

    /**
     * onResume calls this only when a report is set. Returns null when no prefix was given;
     * otherwise a prefix "abc" gives the page name "abc.melding" with the report's item id.
     */
    protected PageView createAnalyticsEvent() {
        if (analyticsPrefix == null) {
            return null;
        }

        return PageView.createArticle(analyticsPrefix + ".melding", report.getItemId());
    }

    /**
     * Binds the report properties to the views of the details dialog.
     */
    protected class ReportDetailsViews {

        /**
         * Turns the report's distance, title and reason into display text.
         */
        private final ReportTextFormatter formatter;

        private final TextView summaryText;
        private final TextView areaDetailText;
        private final TextView timePeriodText;
        private final TextView descriptionText;
        private final TextView adviceText;
        private final TextView reportedByText;

        /**
         * Gets the combined distance and delay text in showLengthDelaySpeed.
         */
        private final TextView metaValueText;
        private final TextView avgSpeedLabel;
        private final TextView avgSpeedValue;

        private final TextView confirmationText;

        /** Indicates trend by arrow. */
        private final ImageView trendImage;

        /**
         * Holds distance, delay and speed; hidden when none of them is shown.
         */
        private final RelativeLayout metaLayout;

        /**
         * Holds the confirm time and the confirmation count; visible only for isUGC reports.
         */
        private final RelativeLayout updateLayout;
        private final TextView updateLabel;
        private final TextView updateValue;

        /** Shown next to the number of times confirmed. */
        private final ImageView confirmationImage;

        /**
         * All views are looked up once from the given root view, so every id has to exist in the
         * inflated layout for the later setters to work.
         */
        public ReportDetailsViews(Context context, View view) {
            formatter = new ReportTextFormatter(context);

            metaValueText = (TextView)view.findViewById(R.id.reportItemMetaValueTextView);
            trendImage = (ImageView)view.findViewById(R.id.reportItemTrendImageView);
            avgSpeedLabel = (TextView) view.findViewById(R.id.reportItemAvgSpeedLabelTextView);
            avgSpeedValue = (TextView) view.findViewById(R.id.reportItemAvgSpeedValueTextView);

            adviceText = (TextView)view.findViewById(R.id.reportDetailsAdviseTextView);
            reportedByText = (TextView)view.findViewById(R.id.reportDetailsReportedByTextView);
            summaryText = (TextView)view.findViewById(R.id.reportDetailsSummaryTextView);
            areaDetailText = (TextView)view.findViewById(R.id.reportDetailsAreaDetailTextView);
            timePeriodText = (TextView)view.findViewById(R.id.reportDetailsTimePeriodTextView);
            updateLabel = (TextView)view.findViewById(R.id.reportDetailsUpdateLabelTextView);
            updateValue = (TextView)view.findViewById(R.id.reportDetailsUpdateValueTextView);
            descriptionText = (TextView)view.findViewById(R.id.reportDetailsDescriptionTextView);

            confirmationImage = (ImageView)view.findViewById(R.id.reportDetailsConfirmationCountImageView);
            confirmationText = (TextView)view.findViewById(R.id.reportDetailsConfirmationCountTextView);

            metaLayout = (RelativeLayout)view.findViewById(R.id.reportDetailsMetaLayout);
            updateLayout = (RelativeLayout)view.findViewById(R.id.reportDetailsUpdateLayout);
        }


        /**
         * Joins distance and delay into one line and shows speed separately. For example, if the
         * formatter gives "2 km" and the delay is 125 seconds, the line is "2 km, " followed by "
         * +2 min", because round(125 / 60) is 2.
         */
        public void showLengthDelaySpeed(Float totalLength, Float totalDelay, Float avgSpeed) {

            boolean visible = false;
            StringBuilder values = new StringBuilder();

            // Show distance info.
            String distanceText = formatter.formatDistance(totalLength);
            if (!TextUtils.isEmpty(distanceText)) {
                visible = true;
                values.append(distanceText);
                metaValueText.setText(distanceText);
            }

            // Show delay info if over 30 seconds.
            if (totalDelay != null && totalDelay > 30.0) {
                visible = true;
                if (values.length() > 0) {
                    values.append(", ");
                }

                // Show delay rounded to the nearest minute.
                long totalMinutes = Math.round(totalDelay / 60.0);
                values.append(String.format(UiUtils.getDutchLocale(), " +%d min", totalMinutes));
            }

            // If we got an avg speed, show it.
            if (avgSpeed != null && avgSpeed >= 0.0) {
                String avgSpeedText = String.format(UiUtils.getDutchLocale(), "%d km/u", Math.round(avgSpeed));
                visible = true;
                avgSpeedValue.setText(avgSpeedText);
                avgSpeedValue.setVisibility(View.VISIBLE);
                avgSpeedLabel.setVisibility(View.VISIBLE);
            }
            else {
                // Hide the speed label and value views
                avgSpeedValue.setVisibility(View.GONE);
                avgSpeedLabel.setVisibility(View.GONE);
            }

            // Show if something
            if (visible) {
                metaLayout.setVisibility(View.VISIBLE);
                metaValueText.setText(values);
                metaValueText.setVisibility(View.VISIBLE);
            }
            else {
                metaLayout.setVisibility(View.GONE);

                // Hide the values as they don't contain anything
                metaValueText.setVisibility(View.GONE);
                avgSpeedValue.setVisibility(View.GONE);
                avgSpeedLabel.setVisibility(View.GONE);
            }
        }


        /**
         * The delay trend wins even when it is 0, since only null falls through to the length
         * trend; for example, delay 0 with length 3 shows the neutral arrow.
         */
        public void showTrend(Integer totalDelayTrend, Integer totalLengthTrend) {

            // Prefer delay trend, otherwise take length trend.
            Integer trend = null;
            if (totalDelayTrend != null) {
                trend = totalDelayTrend;
            }
            else if (totalLengthTrend != null) {
                trend = totalLengthTrend;
            }

            if (trend != null) {

                if (trend > 0) {
                    // Show up arrow.
                    trendImage.setImageResource(R.drawable.legacy_report_trend_up_arrow);
                }
                else if (trend < 0) {
                    // Show down arrow.
                    trendImage.setImageResource(R.drawable.legacy_report_trend_down_arrow);
                }
                else {
                    // Show horizontal arrow.
                    trendImage.setImageResource(R.drawable.legacy_report_trend_neutral);
                }

                trendImage.setVisibility(View.VISIBLE);
            }
            else {
                // Hide image view if no trend.
                trendImage.setVisibility(View.GONE);
            }
        }


        public void showSummary(Report report) {
            // The title comes from the formatter; an empty or null result hides the summary view
            // through setSummaryText.
            String summaryString = formatter.getFullTitle(report);
            setSummaryText(summaryString);
        }


        public void setSummaryText(String summary) {
            if (!TextUtils.isEmpty(summary)) {
                summaryText.setText(summary);
                summaryText.setVisibility(View.VISIBLE);
            }
            else {
                summaryText.setVisibility(View.GONE);
            }
        }


        public void setAreaDetailText(String areaDetail) {
            if (!TextUtils.isEmpty(areaDetail)) {
                areaDetailText.setText(areaDetail);
                areaDetailText.setVisibility(View.VISIBLE);
            }
            else {
                areaDetailText.setVisibility(View.GONE);
            }
        }


        public void showTimePeriod(Date fromTime, Date toTime) {

            // The non-breaking space between date and time keeps the two from wrapping onto
            // separate lines.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy\u00A0HH:mm", UiUtils.getDutchLocale());

            // Date text shows either "from .. to ..", just "from" or just "to".
            String dateText = null;
            // When both dates are null no text is built, and the view is hidden below.
            if (fromTime != null && toTime != null) {
                // Show from-to
                dateText = getString(R.string.report_details_timeperiod_from_to,
                        dateFormat.format(fromTime), dateFormat.format(toTime));
            }
            else if (fromTime != null) {
                // Show from
                dateText = getString(R.string.report_details_timeperiod_from, dateFormat.format(fromTime));
            }
            else if (toTime != null) {
                // Show to
                dateText = getString(R.string.report_details_timeperiod_to, dateFormat.format(toTime));
            }

            // Do output
            if (dateText != null) {
                timePeriodText.setText(dateText);
                timePeriodText.setVisibility(View.VISIBLE);
            }
            else {
                timePeriodText.setVisibility(View.GONE);
            }
        }


        /**
         * Visibility of updateLayout follows isUgc alone and is set last; for a report that is not
         * isUGC, the inner views are left as they were.
         */
        public void showConfirmation(boolean isUgc, Date confirmed, int confirmCount) {

            int visible = View.GONE;
            if (isUgc) {
                // Always show the ugc count.
                visible = View.VISIBLE;

                // Show updated time if we have it.
                if (confirmed != null) {
                    // Only the hour and minute of the confirm time are shown.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", UiUtils.getDutchLocale());
                    updateValue.setText(timeFormat.format(confirmed));
                    updateLabel.setVisibility(View.VISIBLE);
                    updateValue.setVisibility(View.VISIBLE);
                }
                else {
                    updateLabel.setVisibility(View.GONE);
                    updateValue.setVisibility(View.GONE);
                }

                // Show confirmation count.
                confirmationText.setText(Integer.toString(confirmCount));
                confirmationText.setVisibility(View.VISIBLE);
                confirmationImage.setVisibility(View.VISIBLE);
            }
            updateLayout.setVisibility(visible);
        }


        public void showDescription(Report report) {
            // The reason text comes from the formatter; an empty or null result hides the
            // description view.
            String descriptionString = formatter.getReasonText(report);
            setDescriptionText(descriptionString);
        }


        public void setDescriptionText(String summary) {
            if (!TextUtils.isEmpty(summary)) {
                descriptionText.setText(summary);
                descriptionText.setVisibility(View.VISIBLE);
            }
            else {
                descriptionText.setVisibility(View.GONE);
            }
        }


        public void setAdviceText(String advice) {
            if (!TextUtils.isEmpty(advice)) {
                adviceText.setText(advice);
                adviceText.setVisibility(View.VISIBLE);
            }
            else {
                adviceText.setVisibility(View.GONE);
            }
        }


        public void setReportedByText(String reportedBy) {
            // A single "-" counts as no reporter and hides the line, just like null or empty.
            if (!TextUtils.isEmpty(reportedBy) && !reportedBy.equals("-")) {
                // The reporter name is filled into a format string resource.
                String text = getString(R.string.report_details_reported_by, reportedBy);
                reportedByText.setText(text);
                reportedByText.setVisibility(View.VISIBLE);
            }
            else {
                reportedByText.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Renders one traffic report row and opens its details on tap. bind() takes the Report payload and
 * heading from a ReportItem, keeps both for the click handler, and feeds formatted texts to the
 * set* methods, which show or collapse each sub-view. setMetaInfo sends jams to setJamMeta and
 * every other type to setSpeedMeta; both fall back to the update time when no other meta text
 * results. A tap serialises the held report to JSON and posts a START_REPORT_DETAILS_ACTIVITY
 * event on the shared EventBus.
 */
package nl.elletec.routeradar.report.holder;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportTextFormatter;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.net.api.RouteradarApi;

public class ReportViewHolder
        extends BaseReportViewHolder
        implements View.OnClickListener {

    private final ReportTextFormatter formatter;

    private final View separator;
    private final TextView summaryView;
    private final TextView roadNameView;
    private final TextView reasonView;
    private final TextView detailView;
    private final TextView typeLabelView;
    private final TextView metaView;
    private final ImageView trendView;

    /**
     * Road-type colours are read once per holder so each bind reuses them.
     */
    private int roadPrimaryColor;
    private int roadPrimaryTextColor;
    private int roadSecondaryColor;
    private int roadSecondaryTextColor;

    /**
     * Set by bind() and read by onClick(), so a tap sends the report most recently bound to this
     * row.
     */
    private Report report;
    private String reference;

    ReportViewHolder(View theView) {
        super(theView);

        formatter = new ReportTextFormatter(theView.getContext());

        roadPrimaryColor = ContextCompat.getColor(theView.getContext(), R.color.colorPrimaryRoadType);
        roadPrimaryTextColor = ContextCompat.getColor(theView.getContext(), R.color.textColorPrimaryRoadType);
        roadSecondaryColor = ContextCompat.getColor(theView.getContext(), R.color.colorSecondaryRoadType);
        roadSecondaryTextColor = ContextCompat.getColor(theView.getContext(), R.color.textColorSecondaryRoadType);

        // Obtain references to the view components:
        separator = theView.findViewById(R.id.reportItemSeparator);
        summaryView = theView.findViewById(R.id.reportItemSummaryTextView);
        roadNameView = theView.findViewById(R.id.reportItemRoadNameTextView);
        reasonView = theView.findViewById(R.id.reportItemReasonValueOnlyTextView);
        detailView = theView.findViewById(R.id.reportItemDetailTextView);
        typeLabelView = theView.findViewById(R.id.reportItemTypeLabelTextView);
        metaView = theView.findViewById(R.id.reportItemMetaValueTextView);
        trendView = theView.findViewById(R.id.reportItemTrendImageView);

        // Item (en dus elke rij) in een RecyclerView moet click-baar zijn:
        theView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Bundle extras = new Bundle();

        // The report travels as a JSON string under a fixed key; the heading is added under a
        // second key only when it is non-null.
        String json = RouteradarApi.getInstance().toJson(report);
        extras.putString("b5034a8e1d16de4370b2c1398f93e4f9", json);

        if (reference != null) {
            extras.putString("75841aa4762cdac5c27ce03d36442089", reference);
        }

        EventBus.getInstance().post(new AppEvent(AppEvent.EventType.START_REPORT_DETAILS_ACTIVITY, extras));
    }

    /**
     * Bindt een melding aan de view.
     *
     * @param theItem Het item met de melding als payload.
     */
    @Override
    protected void bind(ReportItem theItem) {
        // The item's visible flag governs only the separator, not the whole row.
        separator.setVisibility(theItem.isVisible() ? View.VISIBLE : View.GONE);

        report = (Report) theItem.getPayload();
        // The item heading doubles as the reference passed with the details event.
        reference = theItem.getHeading();

        Report.ReportType reportType = report.getReportType();

        setRoadName(report.getRoadNameAN(), report.getRoadType());
        setSummary(formatter.getListSummary(report));
        setReason(formatter.getReasonText(report));
        setDetail(report.getAreaDetail());
        setMetaInfo(reportType,
                formatter.getTypeLabel(reportType),
                formatter.formatDistance(report.getTotalLength()),
                report.getTotalDelay(),
                report.getTotalAvgSpeed(),
                report.getRoadLocationHMP(),
                report.getConfirmTimestamp());
        setTrend(report.getTotalDelayTrend(), report.getTotalLengthTrend());
    }

    /**
     * An empty summary is cleared, given zero height and made INVISIBLE so a recycled row keeps
     * neither old text nor space; a present summary returns to wrap-content height.
     */
    protected void setSummary(String text) {
        ViewGroup.LayoutParams layoutParams = summaryView.getLayoutParams();
        if (!TextUtils.isEmpty(text)) {
            summaryView.setText(text);

            // Samenvatting is aanwezig, dus teken
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            summaryView.setLayoutParams(layoutParams);

            summaryView.setVisibility(View.VISIBLE);
        } else {
            // Samenvatting is afwezig, dus verberg
            summaryView.setText("");
            layoutParams.height = 0;
            summaryView.setLayoutParams(layoutParams);

            summaryView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The badge shows only with a name and a type other than RoadTypeOther; primary roads get the
     * primary colours, any other type, null included, the secondary ones.
     */
    public void setRoadName(String roadNameMessage, Report.RoadType roadType) {
        if (roadNameMessage != null && Report.RoadType.RoadTypeOther != roadType) {
            if (Report.RoadType.RoadTypePrimary == roadType) {
                roadNameView.setBackgroundColor(roadPrimaryColor);
                roadNameView.setTextColor(roadPrimaryTextColor);
            } else {
                roadNameView.setBackgroundColor(roadSecondaryColor);
                roadNameView.setTextColor(roadSecondaryTextColor);
            }
            roadNameView.setText(roadNameMessage);
            roadNameView.setVisibility(View.VISIBLE);
        } else {
            roadNameView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null reason collapses the view with GONE; its old text stays but is not shown.
     */
    public void setReason(String textReason) {
        if (!TextUtils.isEmpty(textReason)) {
            reasonView.setText(textReason);
            reasonView.setVisibility(View.VISIBLE);
        } else {
            reasonView.setVisibility(View.GONE);
        }
    }

    public void setDetail(String detailMessage) {
        if (!TextUtils.isEmpty(detailMessage)) {
            detailView.setText(detailMessage);
            detailView.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.GONE);
        }
    }


    public void setMetaInfo(Report.ReportType type,
                            String typeLabel,
                            String distance,
                            Float delay,
                            Float avgSpeed,
                            String hmp,
                            Date updated) {
        // Only RoadJam gets jam meta; every other report type goes to setSpeedMeta.
        switch (type) {
            case RoadJam:
                setJamMeta(type, typeLabel, distance, delay, avgSpeed, hmp, updated);
                break;

            default:
                setSpeedMeta(type, typeLabel, distance, delay, avgSpeed, hmp, updated);
                break;
        }
    }


    public void setJamMeta(Report.ReportType type,
                           String typeLabel,
                           String distance,
                           Float delay,
                           Float speed,
                           String hmp,
                           Date updated) {
        // The label gets a trailing colon and space, or is empty when no label exists.
        String labelMessage = !TextUtils.isEmpty(typeLabel) ? typeLabel + ": " : "";
        StringBuilder metaMessageBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(distance)) {
            metaMessageBuilder.append(distance);
        }
        // Delay is treated as seconds: under 30 it is left out, otherwise rounded to whole
        // minutes, e.g. 150 gives 2.5, which Math.round turns into 3, giving " +3 min".
        if (delay != null && delay >= 30.0) {
            // A comma goes before a part only when an earlier part exists, so the text never
            // starts with a separator.
            if (metaMessageBuilder.length() > 0) {
                metaMessageBuilder.append(", ");
            }
            metaMessageBuilder.append(
                    String.format(UiUtils.getDutchLocale(), " +%d min", Math.round(delay / 60.0)));
        }
        // Any non-negative speed is shown rounded, so 0 appears as "0 km/u" while a negative speed
        // is left out.
        if (speed != null && speed >= 0.0) {
            if (metaMessageBuilder.length() > 0) {
                metaMessageBuilder.append(", ");
            }
            metaMessageBuilder.append(
                    String.format(UiUtils.getDutchLocale(), " %d km/u", Math.round(speed)));
        }

        // The HH:mm update time in the Dutch locale is only a fallback, used when no distance,
        // delay or speed text was built.
        if (TextUtils.isEmpty(metaMessageBuilder) && updated != null) {
            metaMessageBuilder.append("update " +
                    (new SimpleDateFormat("HH:mm", UiUtils.getDutchLocale())).format(updated));
        }

        typeLabelView.setText(labelMessage);
        metaView.setText(metaMessageBuilder);
        typeLabelView.setVisibility(View.VISIBLE);
        metaView.setVisibility(View.VISIBLE);
    }

    public void setSpeedMeta(
            Report.ReportType type,
            String typeLabel,
            String distance,
            Float delay,
            Float speed,
            String hmp,
            Date updated) {
        String labelMessage = !TextUtils.isEmpty(typeLabel) ? typeLabel + ": " : "";
        String metaMessage = null;

        // Speed-control types show the hmp value; average-speed control adds the distance in
        // brackets, or shows distance alone when hmp is empty, e.g. hmp "12.3" with distance "5
        // km" gives "hmp 12.3 (5 km)".
        switch (type) {
            case RoadSpeedcontrolMobile:
            case RoadSpeedcontrol:
            case RoadSpeedcontrolFixed:
                if (!TextUtils.isEmpty(hmp)) {
                    metaMessage = "hmp " + hmp;
                }
                break;
            case RoadAverageSpeedcontrol:
                if (!TextUtils.isEmpty(hmp)) {
                    metaMessage = "hmp " + hmp;
                    if (!TextUtils.isEmpty(distance)) {
                        metaMessage += " (" + distance + ")";
                    }
                } else if (!TextUtils.isEmpty(distance)) {
                    metaMessage = distance;
                }
            default:
                break;
        }

        // As in setJamMeta, the update time fills in only when no other text resulted; with
        // neither, metaView gets null text yet stays visible.
        if (TextUtils.isEmpty(metaMessage) && updated != null) {
            metaMessage = "update " +
                    (new SimpleDateFormat("HH:mm", UiUtils.getDutchLocale()))
                            .format(updated);
        }

        typeLabelView.setText(labelMessage);
        metaView.setText(metaMessage);
        typeLabelView.setVisibility(View.VISIBLE);
        metaView.setVisibility(View.VISIBLE);
    }

    public void setTrend(Integer delayTrend, Integer lengthTrend) {
        // Delay trend wins; length trend is used only when delay trend is null, e.g. delay null
        // and length -2 gives the down arrow.
        delayTrend = delayTrend != null ? delayTrend : lengthTrend != null ? lengthTrend : null;

        // Only the sign matters: positive shows the up arrow, negative the down arrow, zero the
        // neutral icon; with both trends null the icon is removed with GONE.
        if (delayTrend != null) {
            if (delayTrend > 0) {
                trendView.setImageResource(R.drawable.legacy_report_trend_up_arrow);
            } else if (delayTrend < 0) {
                trendView.setImageResource(R.drawable.legacy_report_trend_down_arrow);
            } else {
                trendView.setImageResource(R.drawable.legacy_report_trend_neutral);
            }
            trendView.setVisibility(View.VISIBLE);
        } else {
            trendView.setVisibility(View.GONE);
        }
    }
}

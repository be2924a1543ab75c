/*
 * Turns a traffic Report into display text for the UI: type labels, location lines, list
 * summaries, full titles, body text and formatted distances and counts. Its one shared state is
 * the Context used to look up string resources and a SimpleDateFormat used for confirm times.
 * getReportText sends user-generated reports to getUgcText and all others to getSummaryText.
 * getSummaryText picks a per-type helper and falls back to the confirm time when that helper
 * yields nothing. The two location paths (drive-style and other-road) are chosen by the report's
 * road type.
 */
package nl.elletec.routeradar.__legacy__.ui.reports;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.net.reports.Report;

public class ReportTextFormatter {
    private final Context context;
    /**
     * Formats a confirm time as a quoted literal plus hours and minutes, e.g. a 14:05 timestamp
     * becomes "update 14:05".
     */
    private final SimpleDateFormat timeFormat;

    public ReportTextFormatter(Context context) {
        this.context = context;
        timeFormat = new SimpleDateFormat("'update 'HH:mm", UiUtils.getDutchLocale());
    }

    public String getTypeLabel(Report.ReportType reportType) {
        return getTypeLabel(reportType, true);
    }

    /**
     * With specific false, mobile and fixed speed control both collapse to the general
     * speed-control label. Report types not listed here return null, and a null reportType makes
     * the enum switch throw a NullPointerException.
     */
    public String getTypeLabel(Report.ReportType reportType, boolean specific) {
        String text = null;
        switch (reportType) {
            case RoadJam:
                text = context.getString(R.string.report_details_type_jam);
                break;
            case RoadSpeedcontrol:
                text = context.getString(R.string.report_details_type_speedcontrol);
                break;
            case RoadSpeedcontrolMobile:
                text = specific ? context.getString(R.string.report_details_type_speedcontrol_mobile) : context.getString(R.string.report_details_type_speedcontrol);
                break;
            case RoadSpeedcontrolFixed:
                text = specific ? context.getString(R.string.report_details_type_speedcontrol_fixed) : context.getString(R.string.report_details_type_speedcontrol);
                break;
            case RoadAverageSpeedcontrol:
                text = context.getString(R.string.report_details_type_average_speedcontrol);
                break;
            case RoadIncident:
                text = context.getString(R.string.report_details_type_incident);
                break;
            case RoadDanger:
                text = context.getString(R.string.report_details_type_danger);
                break;
            case RoadRoadBlock:
                text = context.getString(R.string.report_details_type_roadblock);
                break;
            case RoadConstruction:
                text = context.getString(R.string.report_details_type_construction);
                break;
        }
        return text;
    }

    /**
     * With an empty area detail, the text is built from road, from and to fields, using the
     * non-Other or Other summary by road type. Otherwise, on non-Other roads the road name is
     * prefixed, e.g. area detail "afrit 5" on road "A2" gives "A2: afrit 5".
     */
    public String getLocationText(Report report) {
        String summary = report.getAreaDetail();
        if (TextUtils.isEmpty(summary))
            if (report.getRoadType() != Report.RoadType.RoadTypeOther)
                summary = getDriveSummary(report);
            else
                summary = getOtherSummary(report);
        else if (report.getRoadType() != Report.RoadType.RoadTypeOther) {
            String roadName = report.getRoadName();
            if (!TextUtils.isEmpty(roadName)) summary = roadName + ": " + summary;
        }
        return summary;
    }

    /**
     * The road name takes precedence over the from field as the start point. The final else can
     * only be reached when the road name is empty, so it then returns that empty or null road
     * name.
     */
    private String getDriveSummary(Report report) {
        String from = report.getRoadName();
        if (TextUtils.isEmpty(from)) from = report.getFrom();
        String to = report.getTo();
        String summary;
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_drive_summary_from_to_an, from, to);
        } else if (!TextUtils.isEmpty(from)) {
            summary = context.getString(R.string.report_drive_summary_from_an, from);
        } else if (!TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_drive_summary_to_an, to);
        } else {
            summary = report.getRoadName();
        }
        return summary;
    }

    /**
     * From and road name are merged, e.g. "Utrecht" and "A12" become "Utrecht, A12", or the road
     * alone when from is empty. Unlike the drive variant, this one always returns a resource
     * string.
     */
    private String getOtherSummary(Report report) {
        String from = report.getFrom();
        String road = report.getRoadName();
        if (!TextUtils.isEmpty(from)) {
            if (!TextUtils.isEmpty(road)) from += ", " + road;
        } else
            from = road;
        String to = report.getTo();
        String summary;
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_drive_summary_from_to_other, from, to);
        } else if (!TextUtils.isEmpty(from)) {
            summary = context.getString(R.string.report_drive_summary_from_other, from);
        } else if (!TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_drive_summary_to_other, to);
        } else {
            summary = context.getString(R.string.report_drive_summary_unknown_other);
        }
        return summary;
    }

    /**
     * Returns null for a null report; otherwise the UGC flag decides which text builder is used.
     */
    public String getReportText(Report report, Float totalDelay) {
        if (report == null) return null;
        if (report.isUGC())
            return getUgcText(report);
        else
            return getSummaryText(report, totalDelay);
    }

    public String getUgcText(Report report) {

        StringBuilder sb = new StringBuilder();
        // Starts empty so the first part written gets no leading space; each later part is
        // preceded by a single space.
        String separator = "";
        Report.ReportType type = report.getReportType();

        // Road location
        switch (type) {
            case RoadSpeedcontrol:
            case RoadSpeedcontrolMobile:
            case RoadSpeedcontrolFixed:
            case RoadIncident:
            case RoadDanger:
                String location = report.getRoadLocationHMP();
                if (!TextUtils.isEmpty(location)) {
                    sb.append("hmp ").append(location);
                    separator = " ";
                }
                break;
        }

        // Description
        switch (type) {
            case RoadJam:
            case RoadIncident:
            case RoadDanger:
                String desc = report.getDescription();
                if (!TextUtils.isEmpty(desc)) {
                    sb.append(separator).append(desc);
                    separator = " ";
                }
                break;
            default:
                break;
        }

        // Confirm time
        switch (type) {
            case RoadJam:
            case RoadSpeedcontrol:
            case RoadSpeedcontrolMobile:
            case RoadSpeedcontrolFixed:
                String time = formatTime(report.getConfirmTimestamp());
                if (!TextUtils.isEmpty(time)) {
                    sb.append(separator).append(time);
                }
                break;
        }

        return sb.toString();
    }

    /**
     * A jam shows its total length if known, else its length, delay and speed details. If the
     * chosen helper gives null or empty text, the confirm time is used, so the result is null only
     * when that time is missing too.
     */
    public String getSummaryText(Report report, Float totalDelay) {
        String summary = null;
        Report.ReportType type = report.getReportType();
        switch (type) {
            case RoadJam:
                summary = getTotalLengthText(report);
                if (TextUtils.isEmpty(summary)) summary = getJamDetailText(report);
                break;
            case RoadSpeedcontrol:
            case RoadSpeedcontrolMobile:
                summary = getSpeedControlText(report);
                break;
            case RoadSpeedcontrolFixed:
                summary = getFixedSpeedControlText(report);
                break;
            case RoadAverageSpeedcontrol:
                summary = getTotalLengthText(report);
                if (TextUtils.isEmpty(summary)) summary = getTrajectoryText(report);
                break;
            default:
                summary = getReasonText(report);
        }
        if (TextUtils.isEmpty(summary)) summary = formatTime(report.getConfirmTimestamp());
        return summary;
    }

    /**
     * The hmp location and the rounded length are each optional. With neither present it returns
     * null, which lets getSummaryText fall back to the confirm time.
     */
    private String getTrajectoryText(Report report) {
        String location = report.getRoadLocationHMP();
        String length = formatDistance(report.getTotalLength());
        if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(length))
            return "Trajectcontrole: hmp " + location + " (" + length + ")";
        else if (!TextUtils.isEmpty(location))
            return "Trajectcontrole: hmp " + location;
        else if (!TextUtils.isEmpty(length))
            return "Trajectcontrole: " + length;
        return null;
    }

    /**
     * Without an hmp location this returns null even when a confirm time exists. getSummaryText
     * then shows that time alone.
     */
    private String getSpeedControlText(Report report) {
        String location = report.getRoadLocationHMP();
        if (!TextUtils.isEmpty(location)) {
            String time = formatTime(report.getConfirmTimestamp());
            if (TextUtils.isEmpty(time))
                return "hmp " + location;
            else
                return "hmp " + location + " " + time;
        }
        return null;
    }

    private String getFixedSpeedControlText(Report report) {
        // For a fixed speed-control type, getTypeLabel with specific true always returns a label,
        // so this never concatenates a null label.
        String label = getTypeLabel(report.getReportType(), true);
        String location = report.getRoadLocationHMP();
        if (!TextUtils.isEmpty(location))
            return label + " hmp " + location;
        else
            return label;
    }

    /**
     * Returns an empty string rather than null when no part applies; getSummaryText treats both
     * the same.
     */
    private String getJamDetailText(Report report) {
        String length = formatDistance(report.getTotalLength());
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(length)) sb.append(length);
        Float delay = report.getTotalDelay();
        Float speed = report.getTotalAvgSpeed();

        // The delay is treated as seconds and shown only above 30. For example 150 becomes 2.5
        // minutes, rounds to 3 and prints "+3 min.".
        if (delay != null && delay > 30) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(String.format(UiUtils.getDutchLocale(), "+%d min.", Math.round(delay / 60.0)));
        }
        if (speed != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(String.format(UiUtils.getDutchLocale(), "%d km/u", Math.round(speed)));
        }
        return sb.toString();
    }

    private String formatTime(Date time) {
        // A missing timestamp gives null, which callers test with TextUtils.isEmpty.
        return time != null ? timeFormat.format(time) : null;
    }

    private String getTotalLengthText(Report report) {
        String len = formatDistance(report.getTotalLength());
        // Null when the length is missing or not positive, since formatDistance returns null then.
        if (TextUtils.isEmpty(len)) return null;
        else return context.getString(R.string.drive_total_length, len);
    }

    public String getListSummary(Report report) {
        String summary;
        if (report.getRoadType() != Report.RoadType.RoadTypeOther)
            summary = getListRoadSummary(report);
        else
            summary = getListOtherSummary(report);
        return summary;
    }

    /**
     * Returns null when neither from nor to is set, so callers of getListSummary must handle null
     * for non-Other roads.
     */
    private String getListRoadSummary(Report report) {
        String summary;
        String from = report.getFrom();
        String to = report.getTo();
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_list_summary_from_to_an, from, to);
        } else if (!TextUtils.isEmpty(from)) {
            summary = context.getString(R.string.report_list_summary_from_an, from);
        } else if (!TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_list_summary_to_an, to);
        } else {
            summary = null;
        }
        return summary;
    }

    /**
     * Same from/road merge as getOtherSummary, but with list-specific resource strings; it always
     * returns text.
     */
    private String getListOtherSummary(Report report) {
        String summary;
        String from = report.getFrom();
        String road = report.getRoadName();
        if (!TextUtils.isEmpty(from)) {
            if (!TextUtils.isEmpty(road)) from += ", " + road;
        } else
            from = road;

        String to = report.getTo();
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_list_summary_from_to_other, from, to);
        } else if (!TextUtils.isEmpty(from)) {
            summary = context.getString(R.string.report_list_summary_from_other, from);
        } else if (!TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_list_summary_to_other, to);
        } else {
            summary = context.getString(R.string.report_list_summary_unknown_other);
        }
        return summary;
    }

    /**
     * Used only by getFullTitle. It returns null when neither end point is known, and that part is
     * then skipped.
     */
    private String getDetailsSummary(Report report) {
        String summary;
        String from = report.getFrom();
        String to = report.getTo();
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_details_summary_from_to, from, to);
        } else if (!TextUtils.isEmpty(from)) {
            summary = context.getString(R.string.report_details_summary_from, from);
        } else if (!TextUtils.isEmpty(to)) {
            summary = context.getString(R.string.report_details_summary_to, to);
        } else {
            summary = null;
        }
        return summary;
    }

    /**
     * Returns a title combining type, road name, and location.
     */
    public String getFullTitle(Report report) {
        if (report == null) return null;

        String typeText = getTypeLabel(report.getReportType());
        String roadStr = report.getRoadName();
        String detailText = getDetailsSummary(report);
        String hmpText = report.getRoadLocationHMP();
        // The separator after the type label is ": "; later parts are joined by a space. For
        // example type "File", road "A2" and hmp "45.1" give "File: A2 bij hmp 45.1". When the
        // label is null or empty, the title starts directly with the road, and with nothing set it
        // returns "".
        String title = typeText != null ? typeText : "";
        String separator = TextUtils.isEmpty(typeText) ? "" : ": ";
        if (!TextUtils.isEmpty(roadStr)) {
            title += separator + roadStr;
            separator = " ";
        }
        if (!TextUtils.isEmpty(detailText)) {
            title += separator + detailText;
            separator = " ";
        }
        if (!TextUtils.isEmpty(hmpText)) {
            title += separator + "bij hmp " + hmpText;
        }
        return title;
    }

    /**
     * The distance is in metres; null, zero or negative input gives null. The value is rounded to
     * 10 m, then shown as metres below 1000, one-decimal kilometres below 10000, or whole
     * kilometres above. In the Dutch locale 1234 becomes 1230 and prints "1,2 km", and 987 prints
     * "990 m".
     */
    public String formatDistance(Float dist) {
        String distStr = null;
        if (dist != null && dist > 0) {
            // The rounding happens before the thresholds are checked, so 9996 rounds to 10000 and
            // prints "10 km", not "10,0 km".
            float d = Math.round(dist / 10.0) * 10f; // round to x0.
            if (d < 1000)
                distStr = String.format(UiUtils.getDutchLocale(), "%d m", Math.round(d));
            else if (d < 10000)
                distStr = String.format(UiUtils.getDutchLocale(), "%.1f km", d / 1000);
            else
                distStr = String.format(UiUtils.getDutchLocale(), "%d km", Math.round(d / 1000));
        }
        return distStr;
    }

    /**
     * Joins reason, description and restriction with spaces and makes sure each part is followed
     * by a period. For example "Ongeval" and "rijstrook dicht" give "Ongeval. rijstrook dicht.".
     * With all three empty it returns "".
     */
    public String getReasonText(Report report) {
        if (report == null) return null;

        String reasonStr = report.getReason();
        String descriptionStr = report.getDescription();
        String restrictionStr = report.getRestriction();
        String text = "";
        String separator = "";
        if (!TextUtils.isEmpty(reasonStr)) {
            text = reasonStr;
            if (!text.endsWith(".")) text += '.';
            separator = " ";
        }
        if (!TextUtils.isEmpty(descriptionStr)) {
            text += separator + descriptionStr;
            if (!text.endsWith(".")) text += '.';
            separator = " ";
        }
        if (!TextUtils.isEmpty(restrictionStr)) {
            text += separator + restrictionStr;
            // This is the last part, so no separator update is needed here.
            if (!text.endsWith(".")) text += '.';
        }
        return text;
    }

    /**
     * Non-positive counts give null. Larger counts are rounded to whole thousands or millions,
     * e.g. 1500 becomes 1.5, rounds to 2 and prints "2k", and 2400000 prints "2M".
     */
    public String formatCount(int count) {
        if (count <= 0) return null;
        if (count >= 1000000)
            return String.format(UiUtils.getDutchLocale(), "%dM", Math.round(count / 1000000f));
        if (count >= 1000)
            return String.format(UiUtils.getDutchLocale(), "%dk", Math.round(count / 1000f));
        return String.format(UiUtils.getDutchLocale(), "%d", count);
    }
}

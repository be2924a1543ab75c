package nl.elletec.routeradar.report.holder;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.net.analytics.PageView;

/**
 * One row of the report list: a layout id as the type, the payload shown, whether the row's
 * separator is shown, and the analytics page name passed on to the detail screen.
 */
public class ReportItem {
    private final int type;
    private final Object payload;
    private final boolean visible;
    /**
     * Only report rows carry a heading; every other factory passes null.
     */
    private final String heading;

    /**
     * Only these factories can build an item, which ties each layout id to one payload class that
     * the holders cast to.
     */
    public static ReportItem ofAd(PageView page, boolean visible) {
        return new ReportItem(R.layout.app_v4_report_ad_item, page, visible, null);
    }

    public static ReportItem ofReport(Report report, boolean visible, String heading) {
        return new ReportItem(R.layout.app_v4_report_item, report, visible, heading);
    }

    public static ReportItem ofHeading(String title, boolean visible) {
        return new ReportItem(R.layout.app_v4_report_heading_item, title, visible, null);
    }

    public static ReportItem ofFooter(boolean visible) {
        // A footer has no payload; its holder reads only the visible flag.
        return new ReportItem(R.layout.app_v4_report_footer_item, null, visible, null);
    }

    private ReportItem(int type, Object payload, boolean visible, String heading) {
        this.type = type;
        this.payload = payload;
        this.visible = visible;
        this.heading = heading;
    }

    /**
     * The adapters in this package read it and inflate it as the row's layout, so it must stay a
     * layout resource id.
     */
    protected int getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getHeading() {
        return heading;
    }
}

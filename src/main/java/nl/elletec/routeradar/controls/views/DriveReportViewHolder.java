package nl.elletec.routeradar.controls.views;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePrediction;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.ui.reports.ReportTextFormatter;

/**
 * The prediction card shown while navigating: the predicted report's type, its distance ahead and
 * its summary, in day or night colours.
 */
public class DriveReportViewHolder extends ItemViewHolder {

    /* region > attributes */

    private final ReportTextFormatter formatter;

    /**
     * Both views must be in the container layout. findViewById would give null otherwise, and bind
     * or setDayMode would throw.
     */
    private final TextView typeLabelView;
    private final TextView distanceView;

    private final int dayTextColor;
    private final int nightTextColor;
    private final int dayBackgroundColor;
    private final int nightBackgroundColor;

    /* endregion */

    /* region > constructor */

    /**
     * The constructor for creating a view holder.
     *
     * @param container {@ref ItemViewHolder.container}
     * @param formatter Formats the texts of the predicted report
     */
    public DriveReportViewHolder(View container, ReportTextFormatter formatter) {
        super(container);
        this.formatter = formatter;

        this.typeLabelView = container.findViewById(R.id.driveItemTypeLabelTextView);
        this.distanceView = container.findViewById(R.id.driveItemDistanceTextView);

        // The colours are resolved once here, because setDayMode runs on every repaint.
        this.dayTextColor = ContextCompat.getColor(container.getContext(), R.color.textColorDriveDay);
        this.nightTextColor = ContextCompat.getColor(container.getContext(), R.color.textColorDriveNight);
        this.dayBackgroundColor = ContextCompat.getColor(container.getContext(), R.color.colorDriveSystemRoadItemBackgroundDay);
        this.nightBackgroundColor = ContextCompat.getColor(container.getContext(), R.color.colorDriveSystemRoadItemBackgroundNight);
    }

    /* endregion */

    /* region > public methods */

    /**
     * Shows the prediction's report. A distance that is unknown or already passed shows no text.
     *
     * @param prediction Given prediction, which must hold a report
     */
    public void bind(DrivePrediction prediction) {
        // The prediction must hold a report, or the next line throws.
        Report report = prediction.getReport();

        this.typeLabelView.setText(this.formatter.getTypeLabel(report.getReportType()));
        this.distanceView.setText(this.formatter.formatDistance(prediction.getDistance()));
        setSummary(this.formatter.getReportText(report, null));
    }

    /**
     * Paints the card in day or night colours.
     *
     * @param isDay True for the day colours
     */
    public void setDayMode(boolean isDay) {
        // Only the colours resolved in the constructor are used. Resource colours that change
        // later take effect only in a new holder.
        int textColor = isDay ? this.dayTextColor : this.nightTextColor;

        this.container.setBackgroundColor(isDay ? this.dayBackgroundColor : this.nightBackgroundColor);
        this.typeLabelView.setTextColor(textColor);
        this.distanceView.setTextColor(textColor);
        this.summaryView.setTextColor(textColor);
    }

    /**
     * Hides or shows the whole card.
     *
     * @param visibility {@ref View.setVisibility()}
     */
    public void setVisibility(int visibility) {
        setContainerVisibility(visibility);
    }

    /* endregion */
}

/*
 * Holds one predicted report along the route as sent by the server, plus client-side state that
 * Gson does not serialize because those fields lack @Expose. Server distances are corrected by the
 * distance driven since the request: setStartDistance and setTotalDistance supply two distance
 * values, and getDistance and getTotalLengthRemaining subtract their difference.
 * updateRelativePosition turns the corrected values into AHEAD, NEARBY or BEHIND. merge carries
 * dismissal and feedback state over from another prediction into this one.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.google.gson.annotations.Expose;

import java.util.Date;

import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.net.reports.ReportImpl;

public class DrivePrediction {
    /* Report */
    @Expose private Float distance;
    @Expose private ReportImpl report;

    @Expose private Float totalLengthRemaining;
    @Expose private Float feedbackDelay;

    /* Store some additional data */
    private Double _totalDistance;
    private Double _startDistance;
    /**
     * Feedback starts as NOT_APPLICABLE and position as UNKNOWN until they are set or computed.
     */
    private FeedbackState _feedback = FeedbackState.NOT_APPLICABLE;
    private RelativePosition _relativePosition = RelativePosition.UNKNOWN;
    private Date _dismissTimestamp;
    private Date _dismissFeedbackTimestamp;

    public DrivePrediction() {}

    /**
     * Shallow copy: the report object is shared with the source, not duplicated.
     */
    public DrivePrediction(final DrivePrediction prediction) {
        this.distance = prediction.distance;
        this.report = prediction.report;
        this.totalLengthRemaining = prediction.totalLengthRemaining;
        this.feedbackDelay = prediction.feedbackDelay;
        this._totalDistance = prediction._totalDistance;
        this._startDistance = prediction._startDistance;
        this._feedback = prediction._feedback;
        this._relativePosition = prediction._relativePosition;
        this._dismissTimestamp = prediction._dismissTimestamp;
        this._dismissFeedbackTimestamp = prediction._dismissFeedbackTimestamp;
    }

    public void setTotalDistance(final Double totalDistance) {
        _totalDistance = totalDistance;
    }

    public void setStartDistance(final Double startDistance) {
        _startDistance = startDistance;
    }

    /*
     * Difference between the total and the start distance, or null if either is unknown.
     */
    private Float getDistanceCorrection() {
        // For example, a start of 1000 and a total of 1200 give a correction of 200.
        return (_startDistance != null && _totalDistance != null) ?
                (float)(_totalDistance - _startDistance) : null;
    }

    public Report getReport() {
        return report;
    }

    public Float getDistance() {
        final Float distanceCorrection = getDistanceCorrection();
        // With that correction a server distance of 500 becomes 300; if the distance or either
        // input to the correction is missing, the raw distance is returned.
        return (distance == null || distanceCorrection == null) ? distance :
                (distance - distanceCorrection);
    }

    public Float getTotalLengthRemaining() {
        if (totalLengthRemaining != null) {
            final Float distanceCorrection = getDistanceCorrection();
            return (distanceCorrection == null) ? totalLengthRemaining :
                    (totalLengthRemaining - distanceCorrection);
        } else {
            if (report != null) {
                switch (report.getReportType()) {
                    case RoadJam:
                    case RoadAverageSpeedcontrol:
                        /* Compute totalLengthRemaining from the report's total length */
                        final Float distance = getDistance();
                        // Only a report already entered, with a negative distance, gets a
                        // remainder: a total length of 2000 and a distance of -500 give 1500.
                        if (distance != null && distance < 0) {
                            final Float totalLength = report.getTotalLength();
                            if (totalLength != null) {
                                return totalLength + distance;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }

    public void updateRelativePosition(float distanceThreshold) {
        /* Report is relative to the current position */
        _relativePosition = RelativePosition.UNKNOWN;
        // With a threshold of 100, a distance of 150 is AHEAD, 50 is NEARBY, and -30 goes on to
        // the remaining-length check.
        final Float distance = getDistance();
        if (distance != null) {
            if (distance > distanceThreshold) {
                /* Report is upcoming */
                _relativePosition = RelativePosition.AHEAD;
            } else if (distance >= 0) {
                /* Report is within the threshold distance */
                _relativePosition = RelativePosition.NEARBY;
            } else {
                /* The report might be previous or under way, check total length */
                final Float totalLengthRemaining = getTotalLengthRemaining();
                // A missing remaining length means a point report, which remains only its distance,
                // so a passed report stays NEARBY until it is more than the threshold behind.
                if ((totalLengthRemaining == null ? distance : totalLengthRemaining) + distanceThreshold >= 0) {
                    /* Under way */
                    _relativePosition = RelativePosition.NEARBY;
                } else {
                    /* Previous */
                    _relativePosition = RelativePosition.BEHIND;
                }
            }
        }
    }

    public RelativePosition getRelativePosition() {
        return _relativePosition;
    }

    public FeedbackState getFeedback() {
        // Without a positive feedback delay, including a null one, this reports NOT_APPLICABLE
        // whatever state was set.
        return getFeedbackDelay() > 0 ? _feedback : FeedbackState.NOT_APPLICABLE;
    }

    public void setFeedback(final FeedbackState feedback) {
        _feedback = feedback;
    }

    public float getFeedbackDelay() {
        return feedbackDelay != null ? feedbackDelay : 0;
    }

    public void merge(final DrivePrediction prediction) {
        // Only client-side state is taken over; this instance keeps its own server fields and
        // distance inputs.
        _dismissTimestamp = prediction._dismissTimestamp;
        _dismissFeedbackTimestamp = prediction._dismissFeedbackTimestamp;
        _feedback = prediction._feedback;
    }

    public Date getDismissTimestamp() {
        return _dismissTimestamp;
    }

    public void setDismissTimestamp(final Date dismissDate) {
        _dismissTimestamp = dismissDate;
    }

    public Date getDismissFeedbackTimestamp() {
        return _dismissFeedbackTimestamp;
    }

    public void setDismissFeedbackTimestamp(final Date dismissFeedbackDate) {
        _dismissFeedbackTimestamp = dismissFeedbackDate;
    }

    public enum FeedbackState {
        NOT_APPLICABLE,
        ELIGIBLE,
        REQUESTING,
        CONFIRMED,
        FLAGGED,
        CANCELED
    }

    public enum RelativePosition {
        UNKNOWN,
        AHEAD,
        NEARBY,
        BEHIND
    }
}

/*
 * Keeps a fetched list of reports and splits it into road, region and country lists each time a
 * fetch result is applied. Subclasses supply the fetch operation through createSyncer. When that
 * operation finishes or fails, its poll interval, if positive, becomes the collection's auto-fetch
 * interval. The category lists are rebuilt under the collection's own lock. A timestamp is kept
 * alongside, with change detection that subclasses hook into.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.operation.FetchOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public abstract class AbstractReportCollection extends PreferenceAwareModelItem implements ReportCollection {

    /**
     * The getters hand out these synchronized lists directly, and categorizeReports refills them
     * in place rather than replacing them.
     */
    private final List<Report> roadReports = Collections.synchronizedList(new ArrayList<Report>());
    private final List<Report> regionReports = Collections.synchronizedList(new ArrayList<Report>());
    private final List<Report> countryReports = Collections.synchronizedList(new ArrayList<Report>());

    private Date timestamp;

    @Override
    public List<Report> getRoadReports() {
        return roadReports;
    }

    @Override
    public List<Report> getRegionReports() {
        return regionReports;
    }

    @Override
    public List<Report> getCountryReports() {
        return countryReports;
    }

    @Override
    public FetchOperation createFetchOperation(ModelEntity model) {
        return null; // not using loader operations
    }

    @Override
    public SaveOperation createSaveOperation(ModelEntity model) {
        return null; // not using loader operations
    }

    @Override
    public DestroyOperation createDestroyOperation(ModelEntity model) {
        return null; // not syncing items
    }

    @Override
    public void invalidate(boolean clear) {
        // Only a clearing invalidate empties the category lists; a plain invalidate leaves them
        // untouched here.
        if(clear) {
            synchronized(this) {
                roadReports.clear();
                regionReports.clear();
                countryReports.clear();
            }
        }
        super.invalidate(clear);
    }

    @Override
    public BoundingBoxE6 getBoundingBox() {
        return null; // overview report collection does not have a bounding box
    }

    @Override
    public void didFinishOperation(Operation operation) {
        // Every fetch used with these collections must implement ReportFetchOperation, or this
        // cast throws. A poll interval of 120 becomes an auto-fetch interval of 120000, while
        // null, zero or negative values leave the current interval as it is.
        ReportFetchOperation reportFetch = (ReportFetchOperation) operation;
        Integer pollInterval = reportFetch.getPollInterval();
        if(pollInterval != null && pollInterval > 0)
            setAutoFetchInterval(pollInterval*1000);
        super.didFinishOperation(operation);
    }

    @Override
    public void didFailOperation(Operation operation, Throwable throwable) {
        ReportFetchOperation reportFetch = (ReportFetchOperation) operation;
        Integer pollInterval = reportFetch.getPollInterval();
        if(pollInterval != null && pollInterval > 0)
            setAutoFetchInterval(pollInterval*1000);
        super.didFailOperation(operation, throwable);
    }

    @Override
    protected void applyFetchResult(ListFetchOperation listLoader, boolean append) {
        // The base class applies the fetched entities first, so categorizeReports iterates the new
        // contents.
        super.applyFetchResult(listLoader, append);
        categorizeReports();
    }

    protected void categorizeReports() {
        synchronized (this) {
            roadReports.clear();
            regionReports.clear();
            countryReports.clear();
            Report.ReportType reportType = null;
            for(ModelEntity modelEntity : this) {
                Report report = (Report) modelEntity;
                reportType = report.getReportType();
                // Unsupported reports stay in the collection but appear in no category list.
                if(reportType == Report.ReportType.Unsupported)
                    continue;
                // The checks run from Road to Country, so a type that matches more than one lands
                // only in the first matching list.
                if(reportType.isOrWithin(Report.ReportType.Road)) {
                    roadReports.add(report);
                } else if(reportType.isOrWithin(Report.ReportType.Region)) {
                    regionReports.add(report);
                } else if(reportType.isOrWithin(Report.ReportType.Country)) {
                    countryReports.add(report);
                }
            }
            // Only road reports are sorted; region and country lists keep the collection's
            // iteration order.
            Collections.sort(roadReports, Report.ROAD_COMPARATOR);
        }
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(Date timestamp) {
        updateTimestamp(timestamp);
    }

    protected boolean updateTimestamp(Date timestamp) {
        boolean changed = false;
        // Two nulls count as equal, so null to null gives false, while null to a date or a date to
        // null gives true. Two dates are compared with equals. The field is written only on a
        // change, and the result lets overrides react only to real changes.
        if(this.timestamp != null && timestamp != null) {
            changed = !this.timestamp.equals(timestamp);
        } else if(this.timestamp != null || timestamp != null) {
            changed = true;
        }
        if(changed)
            this.timestamp = timestamp;
        return changed;
    }

}

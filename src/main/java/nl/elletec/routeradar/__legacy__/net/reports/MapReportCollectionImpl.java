/*
 * Report collection for a map viewport, where a zoom level and bounding box drive a
 * MultiLevelReportFetch and a timestamp selects live, past or predicted reports. A zoom or box
 * change invalidates only when the viewport reaches different tiles, at the deepest report level,
 * than the last finished fetch, which didFinishOperation records. Timestamps are snapped to
 * configured intervals before they invalidate the data. Drive predictions can be merged into the
 * items, with change notification held back until the merge ends.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import android.graphics.Point;

import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.Operation;

import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePrediction;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.config.Config;

public class MapReportCollectionImpl extends AbstractReportCollection implements MapReportCollection {

    /**
     * Levels and corner tiles of the last finished fetch; while reportLevels is null, needsRefresh
     * answers true.
     */
    private List<Integer> reportLevels;
    private Point topTile, bottomTile;
    private BoundingBoxE6 boundingBox;
    private Integer zoomLevel;
    private boolean merging = false;

    @Override
    public ListFetchOperation createSyncer(boolean forced) {
        if(boundingBox == null || zoomLevel == null)
            return null;
        return new MultiLevelReportFetch(this, zoomLevel, boundingBox, getTimestamp());
    }

    @Override
    public void setTimestamp(Date timestamp) {
        if(timestamp == null) {
            updateTimestamp(timestamp);
        } else {
            Config config = RouteradarApi.getInstance().config;

            // Both times are cut to whole minutes first, so 12:04:59 and 12:05:10 become 12:04 and
            // 12:05, an offset of 60000 ms.
            final long currentTime = ((new Date()).getTime()/60000)*60000, targetTime = (timestamp.getTime()/60000)*60000, offset = targetTime-currentTime;
            // An offset smaller than the current refresh interval, either way, maps to the live
            // null timestamp. Past times are floored to a multiple of the retention interval.
            // Future times are rounded to the nearest multiple of the prediction interval: with
            // 900000 ms, 8 minutes past a multiple goes to the next one and 7 minutes past falls
            // back.
            if(Math.abs(offset) < config.getCurrentReportRefreshInterval()) {
                updateTimestamp(null);
            } else if(offset < 0) {
                long retentionInterval = config.getPastReportRetentionInterval();
                updateTimestamp(new Date((targetTime/retentionInterval)*retentionInterval));
            } else {
                long predictionInterval = config.getFutureReportPredictionInterval();
                updateTimestamp(new Date(((targetTime+predictionInterval/2)/predictionInterval)*predictionInterval));
            }
        }
    }

    @Override
    protected boolean updateTimestamp(Date timestamp) {
        // A real change invalidates without clearing, so the old reports stay until the new fetch.
        // A fixed timestamp also sets the auto-fetch interval to 0 and cancels any scheduled
        // fetch.
        if(super.updateTimestamp(timestamp)) {
            invalidate(false);
            if(timestamp != null) {
                setAutoFetchInterval(0);
                cancelScheduledFetch();
            }
        }
        return false;
    }

    @Override
    public void setZoomLevel(Integer zoomLevel) {
        if(this.zoomLevel == zoomLevel)
            return;
        this.zoomLevel = zoomLevel;

        // While already invalid, the value is only stored; createSyncer reads it when the next
        // fetch is built.
        if(isInvalid())
            return;

        // A null zoom level clears all reports; otherwise the collection refetches only when
        // needsRefresh sees new tiles.
        if(this.zoomLevel != null) {
            if(needsRefresh())
                invalidate(false);
        } else {
            invalidate(true);
        }
    }

    @Override
    public Integer getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public void setBoundingBox(BoundingBoxE6 boundingBox) {
        // Boxes are compared edge by edge, so an equal new box object changes nothing.
        if(sameBoundingBox(this.boundingBox, boundingBox))
            return;
        this.boundingBox = boundingBox;

        if(isInvalid())
            return;

        if(this.boundingBox != null) {
            if(needsRefresh())
                invalidate(false);
        } else {
            invalidate(true);
        }
    }

    @Override
    public BoundingBoxE6 getBoundingBox() {
        return boundingBox;
    }

    protected boolean needsRefresh() {
        if(reportLevels == null)
            return true;

        Config config = RouteradarApi.getInstance().config;
        List<Integer> levels = config.getReportLevels(zoomLevel);
        if(reportLevels != levels)
            return true;

        // The last configured level gives the finest grid, and latLonToTile takes the tile count
        // 1<<level. Equal corner tiles mean the viewport moved within tiles already loaded.
        int maxLevel = 1<<levels.get(levels.size()-1);
        Point topTile = ReportTileSystem.latLonToTile(boundingBox.getWestE6(), boundingBox.getNorthE6(), maxLevel);
        Point bottomTile = ReportTileSystem.latLonToTile(boundingBox.getEastE6(), boundingBox.getSouthE6(), maxLevel);
        return !this.topTile.equals(topTile) || !this.bottomTile.equals(bottomTile);
    }

    @Override
    public void didFinishOperation(Operation operation) {
        // Tiles are recorded from the level and box this fetch was built with, not the current
        // fields, which may have changed while it ran.
        MultiLevelReportFetch reportFetch = (MultiLevelReportFetch) operation;
        int zoomLevel = reportFetch.getLevel();
        BoundingBoxE6 boundingBox = reportFetch.getTileBoundingBox();

        Config config = RouteradarApi.getInstance().config;
        reportLevels = config.getReportLevels(zoomLevel);

        int maxLevel = 1<<reportLevels.get(reportLevels.size()-1);
        this.topTile = ReportTileSystem.latLonToTile(boundingBox.getWestE6(), boundingBox.getNorthE6(), maxLevel);
        this.bottomTile = ReportTileSystem.latLonToTile(boundingBox.getEastE6(), boundingBox.getSouthE6(), maxLevel);

        super.didFinishOperation(operation);
    }

    private static boolean sameBoundingBox(BoundingBoxE6 box1, BoundingBoxE6 box2) {
        if(box1 == null && box2 == null)
            return true;
        else if(box1 == null && box2 != null)
            return false;
        else if(box1 != null && box2 == null)
            return false;
        else if(box1.getNorthE6() != box2.getNorthE6() || box1.getSouthE6() != box2.getSouthE6() || box1.getEastE6() != box2.getEastE6() || box1.getWestE6() != box2.getWestE6())
            return false;
        return true;
    }

    @Override
    public void mergeDrivePredictions(List<DrivePrediction> drivePredictions) {
        if(drivePredictions == null)
            return;
        boolean changed = false;
        synchronized (this) {
            try {
                // While the flag is set, the didChange override does nothing, so listeners get one
                // notification after the lock is released. The finally block resets the flag even
                // if a call throws.
                merging = true;
                for(DrivePrediction drivePrediction : drivePredictions) {
                    Report incomingReport = drivePrediction.getReport();
                    if(incomingReport == null)
                        continue;
                    String itemId = incomingReport.getItemId();
                    Report existingReport = (Report) findById(itemId);
                    if(existingReport == null) {
                        addItem(incomingReport);
                        changed = true;
                    } else if(incomingReport.isNewerThan(existingReport)) {
                        remove(existingReport);
                        addItem(incomingReport);
                        changed = true;
                    }
                }
                if(changed)
                    categorizeReports();
            } finally {
                merging = false;
            }
        }
        if(changed)
            didChange();
    }

    @Override
    public void didChange() {
        if(!merging)
            super.didChange();
    }

}

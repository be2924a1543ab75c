/*
 * Fetches the reports of every tile covering a bounding box at one level, adding one
 * TileReportFetch child per tile in the constructor through ReportTileSystem.forEachTile. On
 * success it merges the children's reports into its own items. It keeps the latest poll interval
 * that any child reported.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.AbstractListFetchOperation;
import com.zaltaro.model.operation.Operation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;

public class ReportTilesOperation extends AbstractListFetchOperation implements ReportFetchOperation, ReportTileSystem.ReportTileHandler {

    private final String timestamp;
    private Integer pollInterval;

    public ReportTilesOperation(ModelCollection items, int level, BoundingBoxE6 boundingBox, String timestamp) {
        super(items, false);
        this.timestamp = timestamp;
        // Children are created here, so timestamp must already be assigned above; a box outside
        // the server area adds no children.
        ReportTileSystem.forEachTile(level, boundingBox, this);
    }

    public ReportTilesOperation(int level, BoundingBoxE6 boundingBox, String timestamp) {
        // Used as a child of MultiLevelReportFetch, which collects the items itself, so no target
        // collection is passed.
        this(null, level, boundingBox, timestamp);
    }

    @Override
    public void handleTile(int level, int x, int y) {
        addChild(new TileReportFetch(level, x, y, timestamp));
    }

    @Override
    public Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    public void onSucceeded() {
        // merge the reports of all tiles, keeping the first report per item id
        Map<String,ReportImpl> reports = new Hashtable<>();
        // Failed, cancelled and empty tiles are skipped. A report repeated in neighbouring tiles
        // keeps its first copy in child order. The final list follows the Hashtable's order, not
        // the tile order.
        for(TileReportFetch child : (List<TileReportFetch>) (List) getChildren()) {
            if(child.isFailed() || child.isCancelled())
                continue;
            List<ReportImpl> tileReports = (List<ReportImpl>) (List) child.getItems();
            if(tileReports == null)
                continue;
            for(ReportImpl report : tileReports) {
                String itemId = report.getItemId();
                if(!reports.containsKey(itemId)) {
                    reports.put(itemId, report);
                }
            }
        }
        List<ModelEntity> reportList = new ArrayList<ModelEntity>(reports.values());
        setItems(reportList);
        super.onSucceeded();
    }

    @Override
    public void onChildFinished(Operation operation) {
        TileReportFetch tileReportFetch = (TileReportFetch) operation;
        Integer pollInterval = tileReportFetch.getPollInterval();
        // Both finish and failure update the interval, and a null never overwrites an earlier
        // value.
        if(pollInterval != null)
            this.pollInterval = pollInterval;
        super.onChildFinished(operation);
    }

    @Override
    public void onChildFailed(Operation operation, Throwable throwable) {
        TileReportFetch tileReportFetch = (TileReportFetch) operation;
        Integer pollInterval = tileReportFetch.getPollInterval();
        if(pollInterval != null)
            this.pollInterval = pollInterval;
        super.onChildFailed(operation, throwable);
    }

}

/*
 * Fetches reports for one viewport at several tile levels by adding one ReportTilesOperation child
 * per level that the config lists for the zoom level. Each finished child appends its items to
 * this operation's item list, which is created on first use. The latest non-null poll interval
 * from any child is kept for the collection to adopt.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.AbstractListFetchOperation;
import com.zaltaro.model.operation.Operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.config.Config;

public class MultiLevelReportFetch extends AbstractListFetchOperation implements ReportFetchOperation {

    private final int level;
    private final BoundingBoxE6 boundingBox;
    private Integer pollInterval;

    public MultiLevelReportFetch(ModelCollection items, final int level, BoundingBoxE6 boundingBox, String timestamp) {
        super(items, false);
        this.level = level;
        this.boundingBox = boundingBox;

        Config config = RouteradarApi.getInstance().config;
        for(int tileLevel : config.getReportLevels(level))
            addChild(new ReportTilesOperation(tileLevel, boundingBox, timestamp));
    }

    public MultiLevelReportFetch(ModelCollection items, final int level, BoundingBoxE6 boundingBox, Date timestamp) {
        // A null date stays null, so the tile requests use the call without a timestamp; other
        // dates are formatted by the API.
        this(items, level, boundingBox, timestamp!=null ? RouteradarApi.getInstance().formatDate(timestamp) : null);
    }

    public int getLevel() {
        return level;
    }

    public BoundingBoxE6 getTileBoundingBox() {
        return boundingBox;
    }

    @Override
    public Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    public void onChildFinished(Operation operation) {
        ReportTilesOperation tilesLoader = (ReportTilesOperation) operation;

        // A null never overwrites an earlier value, so the last child to report an interval wins.
        Integer pollInterval = tilesLoader.getPollInterval();
        if(pollInterval != null)
            this.pollInterval = pollInterval;

        List<ModelEntity> items = tilesLoader.getItems();
        List<ModelEntity> allItems = getItems();
        if(allItems == null) {
            allItems = new ArrayList<ModelEntity>();
            setItems(allItems);
        }
        // Items are appended in the order the children finish.
        allItems.addAll(items);

        super.onChildFinished(operation);
    }

    @Override
    public void onChildFailed(Operation operation, Throwable throwable) {
        ReportTilesOperation tilesLoader = (ReportTilesOperation) operation;
        // Failed children may still carry a poll interval, so the failure path updates it too.
        Integer pollInterval = tilesLoader.getPollInterval();
        if(pollInterval != null)
            this.pollInterval = pollInterval;
        super.onChildFailed(operation, throwable);
    }

}

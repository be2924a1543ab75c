/*
 * Requests the reports of a single tile, either live or at a formatted timestamp. On success it
 * records the Poll-Interval header for its parent ReportTilesOperation.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.request.ListResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;
import retrofit2.Response;

public class TileReportFetch extends ListResponseCallback<ReportImpl> implements ReportFetchOperation {

    private final int level, x, y;
    private final String timestamp;
    private Integer pollInterval;

    public TileReportFetch(int level, int x, int y, String timestamp) {
        super(false);
        this.level = level;
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }

    @Override
    protected void execute() {
        // A null timestamp selects the overload without the timestamp query.
        if(timestamp == null) {
            RouteradarApi.getInstance().reportsEndpoint.fetchTile(level, x, y).enqueue(this);
        } else {
            RouteradarApi.getInstance().reportsEndpoint.fetchTile(level, x, y, timestamp).enqueue(this);
        }
    }

    @Override
    public Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    protected void onSucceeded() {
        // The header is read only on success, so after an error pollInterval stays null and the
        // parent keeps its earlier value.
        final Response response = (Response) getResponse();
        if(response != null) {
            String pollTime = response.headers().get("Poll-Interval"); // Poll-Interval is in seconds
            if(pollTime != null) {
                try {
                    pollInterval = Integer.valueOf(pollTime);
                } catch(NumberFormatException ignored) {
                }
            }
        }
        super.onSucceeded();
    }

}

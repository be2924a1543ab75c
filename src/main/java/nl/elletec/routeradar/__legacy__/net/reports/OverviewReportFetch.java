/*
 * Fetches the overview report list with one enqueued request. On both success and error it reads
 * the Poll-Interval response header, so the collection can adjust its polling.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.request.ListResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;
import retrofit2.Response;

public class OverviewReportFetch extends ListResponseCallback<ReportImpl> implements ReportFetchOperation {

    /**
     * Kept when no response arrives or the header is missing.
     */
    private Integer pollInterval = 120;

    public OverviewReportFetch(ModelCollection items) {
        super(items, false);
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().reportsEndpoint.fetchOverview().enqueue(this);
    }

    @Override
    public Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    protected void onSucceeded() {
        updatePollInterval();
        super.onSucceeded();
    }

    @Override
    protected void onErrored(Throwable throwable) {
        updatePollInterval();
        super.onErrored(throwable);
    }

    protected void updatePollInterval() {
        Response response = (Response) getResponse();
        if(response != null) {
            String pollTime = response.headers().get("Poll-Interval"); // Poll-Interval is in seconds
            if(pollTime != null) {
                // A non-numeric header is ignored and the previous value stays, so 120 remains
                // after a malformed header.
                try {
                    pollInterval = Integer.valueOf(pollTime);
                } catch(NumberFormatException ignored) {
                }
            }
        }
    }

}

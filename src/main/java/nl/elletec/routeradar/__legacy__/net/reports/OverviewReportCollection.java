/*
 * Report collection whose syncs each fetch the overview list through a new OverviewReportFetch.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.operation.ListFetchOperation;

public class OverviewReportCollection extends AbstractReportCollection {

    @Override
    public ListFetchOperation createSyncer(boolean forced) {
        return new OverviewReportFetch(this);
    }

}

/*
 * Operation that runs the base route-fetch execution and then asks the navigation manager
 * singleton to reroute using traffic.
 */
package nl.elletec.routeradar.__legacy__.navigation;

import com.zaltaro.model.content.ModelSource;
import com.zentatec.ngx.navigation.SKNavigationManager;

public class RerouteTask extends RouteFetchOperation {

    public RerouteTask(ModelSource source) {
        super(source, true);
    }

    @Override
    protected void execute() {
        super.execute();

        // reroute with traffic
        SKNavigationManager.getInstance().rerouteWithTraffic();
    }
}

package nl.elletec.routeradar.__legacy__.navigation;

import com.zaltaro.model.operation.AsyncOperation;
import com.zaltaro.model.content.ModelSource;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteJsonAnswer;
import com.zentatec.ngx.routing.SKRouteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;

/**
 * Operation collecting the routes calculated by the routing engine,
 * sorted by estimated travel time once all routes are completed.
 */
public class RouteFetchOperation extends AsyncOperation implements SKRouteListener {
	
	final List<SKRouteInfo> collectedRoutes = new ArrayList<SKRouteInfo>();
	
	public RouteFetchOperation(ModelSource source, boolean needsUpdate) {
		super(source, needsUpdate);
	}

	@Override
	public void onRouteCalculationCompleted(SKRouteInfo route) {
		// Routes whose corridor has not been downloaded are ignored and never reach the result.
		if (!route.isCorridorDownloaded()) {
			return;
		}
		// make sure to always have only one instance of each route
		int routeId = route.getRouteID();
		for (Iterator<SKRouteInfo> i = collectedRoutes.listIterator(); i.hasNext(); ) {
			SKRouteInfo current = i.next();
			if (current.getRouteID() == routeId) {
				i.remove();
				break;
			}
		}
		collectedRoutes.add(route);
	}

	@Override
	protected void execute() {
		// Routes arrive through the route listener dispatcher; every exit path below removes this
		// listener so it cannot outlive the operation.
		RouteradarApplication.getRouteListenerDispatcher().addListener(this);
	}

	@Override
	protected void finish() {
		RouteradarApplication.getRouteListenerDispatcher().removeListener(this);
		super.finish();
	}

	@Override
	public void cancel() {
		RouteradarApplication.getRouteListenerDispatcher().removeListener(this);
		super.cancel();
	}

	@Override
	protected void fail(Throwable t) {
		RouteradarApplication.getRouteListenerDispatcher().removeListener(this);
		super.fail(t);
	}

	@Override
	public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer jsonAnswer) {
	}

	@Override
	public void onOnlineRouteComputationHanging(int status) {
	}

	@Override
	public void onRouteCalculationFailed(SKRoutingErrorCode errorCode) {
        // Any routing error fails the whole operation, discarding routes collected so far.
        fail(new Exception("TODO create exeception for routingErrorCode"));
	}

	@Override
	public void onAllRoutesCompleted() {
		// sort collected routes so that the first one is the shortest based on (estimated) travel time
		Collections.sort(collectedRoutes, new Comparator<SKRouteInfo>() {
			public int compare(SKRouteInfo lhs, SKRouteInfo rhs) {
				int l = lhs.getEstimatedTime();
				int r = rhs.getEstimatedTime();
				// Ascending estimated time, so the first route is the quickest; equal times keep
				// their arrival order because the sort is stable.
				return l < r ? -1 : l > r ? 1 : 0;
			}
		});
		setResult(collectedRoutes);
		finish();
	}
	
}

/*
 * Uploads a calculated route geometry through the drive endpoint: the constructor wraps the
 * geometry in a request body, and execute enqueues the setCalculatedRoute call with this task as
 * the callback.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.api.geojson.LineString;

public class DriveSetCalculatedRouteTask extends ValueResponseCallback<DriveSetCalculatedRouteResponse> {
    private final DriveSetCalculatedRouteRequest request;

    public DriveSetCalculatedRouteTask(final ModelSource modelSource, final LineString geometry) {
        super(modelSource, false);
        request = new DriveSetCalculatedRouteRequest(geometry);
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().driveEndpoint.setCalculatedRoute(request).enqueue(this);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}

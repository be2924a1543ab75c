/*
 * Request body carrying a route geometry as a LineString; Gson writes the geometry field because
 * it is marked @Expose.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.google.gson.annotations.Expose;

import nl.elletec.routeradar.net.api.geojson.LineString;

public class DriveSetCalculatedRouteRequest {
    @Expose LineString geometry;

    public DriveSetCalculatedRouteRequest(final LineString geometry) {
        this.geometry = geometry;
    }
}

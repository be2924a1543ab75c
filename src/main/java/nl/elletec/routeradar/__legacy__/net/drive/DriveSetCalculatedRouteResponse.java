/*
 * Response body whose rgid and rid fields are handed out as the calculated route group id and
 * route id.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.google.gson.annotations.Expose;

public class DriveSetCalculatedRouteResponse {
    @Expose private String rgid;
    @Expose private String rid;

    public String getCalculatedRouteGroupId() {
        return rgid;
    }

    public String getCalculatedRouteId() {
        return rid;
    }
}

/*
 * Road location read from JSON through @Expose fields; its server id is the rlid value, and absent
 * fields stay null.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.zaltaro.model.content.impl.ModelItemImpl;
import com.google.gson.annotations.Expose;

public class RoadLocation extends ModelItemImpl {

    @Expose private String rlid;
    @Expose private String roadName;
    @Expose private String name;
    @Expose private String side;

    @Override
    public String getServerId() {
        return rlid;
    }

    public String getRoadName() {
        return roadName;
    }

    public String getName() {
        return name;
    }

    public String getSide() {
        return side;
    }

}

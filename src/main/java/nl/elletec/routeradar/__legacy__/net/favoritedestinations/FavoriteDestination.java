/*
 * Represents a user's saved destination with a server id, a type string, a point and an address,
 * all serialized by Gson. Home and work are recognised only by the type string matching the two
 * constants. When a save operation finishes, the fields of the item it returns overwrite this
 * instance. The local object thus takes on the server's id and values before the superclass
 * handles completion.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.content.ModelItemState;
import com.zaltaro.model.content.impl.ModelItemImpl;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.Operation;
import com.google.gson.annotations.Expose;

import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.net.locations.Address;
import nl.elletec.routeradar.net.api.geojson.Point;

public class FavoriteDestination extends ModelItemImpl {
    public static final String TYPE_HOME = "home";
    public static final String TYPE_WORK = "work";

    @Expose private String fdid;
    @Expose private String type;
    @Expose private Point point;
    @Expose private Address address;

    public static FavoriteDestination newEmptyFavoriteDestination() {
        final FavoriteDestination emptyFavoriteDestination = new FavoriteDestination();
        // NEW state makes the collection create it with a POST, and the empty address lets callers
        // fill it in without a null check.
        emptyFavoriteDestination.setState(ModelItemState.NEW);
        emptyFavoriteDestination.setAddress(new Address());
        return emptyFavoriteDestination;
    }

    @Override
    public String getServerId() {
        return fdid;
    }

    public boolean isHomeDestination() {
        // Constant first, so a null type yields false.
        return TYPE_HOME.equals(getType());
    }

    public boolean isWorkDestination() {
        return TYPE_WORK.equals(getType());
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public GeoPoint getGeoPoint() {
        return point == null ? null : point.getGeoPoint();
    }

    public void setGeoPoint(final GeoPoint geoPoint) {
        this.point = new Point(geoPoint);
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public int hashCode() {
        // Until a save sets fdid the superclass hash is used, so the hash changes once the server
        // id arrives.
        return fdid != null ? fdid.hashCode() : super.hashCode();
    }

    @Override
    public void didFinishOperation(final Operation operation) {
        /* Copy the fields of the operation's item into this instance */
        if (operation instanceof SaveOperation) {
            final FavoriteDestination favoriteDestination = (FavoriteDestination)operation.getResult();
            fdid = favoriteDestination.fdid;
            type = favoriteDestination.type;
            point = favoriteDestination.point;
            address = favoriteDestination.address;
        }
        super.didFinishOperation(operation);
    }
}

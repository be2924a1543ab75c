/*
 * Marker type for the observations collection that adds nothing to ModelCollection.
 */
package nl.elletec.routeradar.__legacy__.net.observations;

import com.zaltaro.model.content.ModelCollection;

public interface ObservationCollection extends ModelCollection {

}

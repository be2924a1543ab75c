/*
 * Marker type for the rush-hour prediction list; it adds nothing to ModelCollection.
 */
package nl.elletec.routeradar.__legacy__.net.reports.predictions;

import com.zaltaro.model.content.ModelCollection;

public interface RushhourPredictionCollection extends ModelCollection {
}

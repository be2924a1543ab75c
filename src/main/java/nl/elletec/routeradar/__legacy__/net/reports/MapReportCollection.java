/*
 * Extends a report collection with map view state, a zoom level and bounding box, and a way to
 * merge drive predictions into it.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePrediction;

public interface MapReportCollection extends ReportCollection {

	Integer getZoomLevel();

	void setZoomLevel(Integer zoomLevel);

	void setBoundingBox(BoundingBoxE6 boundingBox);

	void mergeDrivePredictions(List<DrivePrediction> drivePredictions);

}

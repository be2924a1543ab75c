/*
 * Groups fetched reports by area type into country, region and road lists, along with the
 * collection's timestamp and covered bounding box.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import java.util.Date;
import java.util.List;

import com.zaltaro.model.content.ModelCollection;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;

public interface ReportCollection extends ModelCollection {

	List<Report> getCountryReports();

	List<Report> getRegionReports();

	List<Report> getRoadReports();

	Date getTimestamp();
	
	BoundingBoxE6 getBoundingBox();

	void setTimestamp(Date timestamp);

}

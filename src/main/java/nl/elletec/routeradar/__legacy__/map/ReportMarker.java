/*
 * Builds a map annotation for a road Report. It picks an icon by report type and takes the minimum
 * zoom level for that type from Config. A report outside the Road group, a report without a
 * position, or a road type with no icon gives null instead of a marker, so callers must skip
 * nulls. The report stays attached to the marker and is returned by getReport.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.content.Context;
import android.widget.ImageView;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.net.config.Config;

public class ReportMarker extends SKAnnotation
{

	private final Report report;

	public static ReportMarker createReportAnnotation(Context context, Report report, Config config)
	{

		Report.ReportType reportType = report.getReportType();
		// Only types for which isOrWithin(Road) is true go on; every other type gives null.
		if (reportType.isOrWithin(Report.ReportType.Road) == false)
		{
			return null;
		}

		if (report.getGeoPoint() == null)
		{
			return null;
		}

		int iconResId;
		switch (reportType)
		{
		case RoadJam:
			iconResId = R.drawable.legacy_report_type_traffic_jam;
			break;
		case RoadSpeedcontrolMobile:
			iconResId = R.drawable.legacy_report_type_speedcontrol_mobile;
			break;
		// Fixed and average speed control share one icon.
		case RoadSpeedcontrolFixed:
		case RoadAverageSpeedcontrol:
			iconResId = R.drawable.legacy_report_type_speedcontrol_fixed;
			break;
		case RoadRoadBlock:
			iconResId = R.drawable.legacy_report_type_roadblock;
			break;
		case RoadIncident:
			iconResId = R.drawable.legacy_report_type_incident;
			break;
		case RoadDanger:
			iconResId = R.drawable.legacy_report_type_danger;
			break;
		case RoadConstruction:
			iconResId = R.drawable.legacy_report_type_construction;
			break;

		// Any other type that passed the Road check has no icon here, so it gives null and no
		// marker.
		default:
			return null;
		}

		ReportMarker reportMarker = new ReportMarker(report);
		reportMarker.setLocation(new SKCoordinate(report.getGeoPoint().getLatitude(), report.getGeoPoint().getLongitude()));
		// Unlike observation markers, which use a fixed 5, the zoom level is looked up per report
		// type.
		reportMarker.setMininumZoomLevel(config.getMapIconMinZoomlevelReportType(reportType));

		SKAnnotationView annotationView = new SKAnnotationView();
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(iconResId);
		annotationView.setView(imageView);

		reportMarker.setAnnotationView(annotationView);

		return reportMarker;
	}

	private ReportMarker(Report report)
	{
		super(0);
		this.report = report;
	}

	public Report getReport()
	{
		return report;
	}

}

/*
 * Builds a map polyline from an ordered list of GeoPoint values. Each point becomes a degree-based
 * SKCoordinate in list order, and the line and its outline use the same color.
 */
package nl.elletec.routeradar.__legacy__.map;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKPolyline;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.app.UiUtils;

public class SegmentPolyline extends SKPolyline
{

	public static SegmentPolyline createRoutePolyline(int id, List<GeoPoint> geoPoints, int color)
	{
		SegmentPolyline polyline = new SegmentPolyline();

		polyline.setIdentifier(id);

		List<SKCoordinate> skCoordinates = new ArrayList<SKCoordinate>();
		for (GeoPoint geoPoint : geoPoints)
		{
			skCoordinates.add(new SKCoordinate(geoPoint.getLatitude(), geoPoint.getLongitude()));
		}
		polyline.setNodes(skCoordinates);

		// The packed color int becomes an array of normalized RGBA floats, and that one array is
		// passed as both fill and outline color.
		float[] colorValues = UiUtils.toNormalizedRgba(color);
		polyline.setColor(colorValues);
		polyline.setOutlineColor(colorValues);
		polyline.setOutlineSize(3);

		return polyline;
	}

	/**
	 * Private, so instances come only from createRoutePolyline.
	 */
	private SegmentPolyline()
	{

	}
}

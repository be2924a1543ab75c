/*
 * Holds one traffic report as deserialized by Gson from the @Expose fields, and derives road
 * classification, report type and bounding box from them on demand. processRoadName parses the
 * road name and location name into _roadType, _roadNumber and _roadLocationHMP; the road getters
 * run it whenever _roadType is still null, and because it always sets _roadType it runs once per
 * object. getReportType and getBoundingBox cache their results the same way, so no derived value
 * follows later changes to the raw fields. Geometry tests try the report's point first and its
 * segments second.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import android.location.Location;

import com.zaltaro.model.content.impl.ModelItemImpl;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.net.api.geojson.Point;

public class ReportImpl extends ModelItemImpl implements Report {

	@Expose private String rid;

	@Expose private String areaType;
	@Expose private Date timestamp;
	@Expose private String type;
	@Expose private String subtype;
	@Expose private String from;
	@Expose private String to;
	@Expose private String areaDetail;
	@Expose private String description;
	@Expose private String advice;
	@Expose private String restriction;
	@Expose private String reason;
	@Expose private String reportedBy;
	@Expose private Date confirmTimestamp;
	@Expose private Integer confirmCount;
	@Expose private Integer flagCount;
	@Expose private RoadLocation roadLocation;
	@Expose private List<ReportSegment> segments;
	@Expose private Date startDatetime;
	@Expose private Date endDatetime;
	@Expose private Float totalDelay;
	@Expose private Integer totalDelayTrend;
	@Expose private Float totalLength;
	@Expose private Integer totalLengthTrend;
	@Expose private Float totalAvgSpeed;
	@Expose private Point point;
	@Expose private Boolean ugc;

	private BoundingBoxE6 _boundingBox;


	/**
	 * A or N, then a number without leading zero, then optional ';'-separated extras: "A12;E30"
	 * yields A and 12, while "A012" or "E30" do not match.
	 */
	private static final Pattern ROAD_NUMBER_PATTERN = Pattern.compile("^([AN])([1-9]\\d*)(?:;(?:.*))*$");
	/**
	 * Digits with at most one decimal after a comma, such as "45,3" or "7"; "45.3" does not match.
	 */
	private static final Pattern ROAD_HMP_PATTERN = Pattern.compile("^\\d+(,\\d)?$");
	private static final String PRIMARY_ROAD = "A";
	private static final String SECONDARY_ROAD = "N";

	private Integer _roadNumber;
	private RoadType _roadType;
	private String _roadLocationHMP;
	private ReportType _reportType;

	private void processRoadName() {

		String roadName = getRoadName();

		// Set before parsing so a null, empty or non-matching name still leaves a non-null type
		// and stops the getters from parsing again; _roadNumber then stays null.
		_roadType = RoadType.RoadTypeOther;

		if ( roadName != null  && ! roadName.isEmpty() ) {

			Matcher matcher = ROAD_NUMBER_PATTERN.matcher(roadName);

			if ( matcher.matches() ) {

				_roadNumber = Integer.valueOf(matcher.group(2));
				if ( PRIMARY_ROAD.equals(matcher.group(1)) ) {
					_roadType = RoadType.RoadTypePrimary;
				} else {
					_roadType = RoadType.RoadTypeSecondary;
				}
			}
		}

		
		// Kept only when the location name matches the pattern; otherwise _roadLocationHMP stays
		// null.
		String roadLocationName = getRoadLocationName();

		if ( roadLocationName != null  && ! roadLocationName.isEmpty() ) {

			if ( ROAD_HMP_PATTERN.matcher(roadLocationName).matches() ) {

				_roadLocationHMP = roadLocationName;
			}

		}

	}


	@Override
	public String getServerId() {
		return rid;
	}

	@Override
	public String getAreaType() {
		return areaType;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getSubtype() {
		return subtype;
	}

	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public String getTo() {
		return to;
	}
	
	@Override
	public String getReason() {
		return reason;
	}
	
	@Override
	public String getAreaDetail() {
		return areaDetail;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getAdvice() {
		return advice;
	}
	
	@Override
	public String getRestriction() {
		return restriction;
	}

	@Override
	public Date getStartDatetime() {
		return startDatetime;
	}

	@Override
	public Date getEndDatetime() {
		return endDatetime;
	}

	@Override
	public Float getTotalDelay() {
		return totalDelay;
	}

	@Override
	public Integer getTotalDelayTrend() {
		return totalDelayTrend;
	}

	@Override
	public Float getTotalLength() {
		return totalLength;
	}

	@Override
	public Integer getTotalLengthTrend() {
		return totalLengthTrend;
	}

	@Override
	public Float getTotalAvgSpeed() {
		return totalAvgSpeed;
	}

	@Override
	public Point getPoint() {
		return point;
	}

	@Override
	public GeoPoint getGeoPoint() {
		return ( point == null ? null : point.getGeoPoint() );
	}

	@Override
	public List<ReportSegment> getSegments() {
		return segments;
	}

	@Override
	public RoadLocation getRoadLocation() {
		return roadLocation;
	}

	@Override
	public String getReportedBy() {
		return reportedBy;
	}

	@Override
	public Date getConfirmTimestamp() {
		// Falls back to the report timestamp when no confirmation time was received.
		return ( confirmTimestamp != null ? confirmTimestamp : getTimestamp() );
	}
	
	@Override
	public int getConfirmCount() {
		// Missing counts read as zero.
		return ( confirmCount != null ? confirmCount : 0 );
	}
	
	@Override
	public int getFlagCount() {
		return ( flagCount != null ? flagCount : 0 );
	}
	
	@Override
	public String getFromToSummary() {
		// Joins both ends as "from > to"; with one end missing only the other is returned, and
		// null when both are missing.
		if ( to == null ) {
			return from;
		}
		if ( from == null ) {
			return to;
		}
		return from + " > " + to;
	}

	@Override
	public String getRoadName() {
		// Road name and location name both come from roadLocation and are null without it.
		return ( roadLocation != null ? roadLocation.getRoadName() : null );
	}

	@Override
	public String getRoadLocationName() {
		return ( roadLocation != null ? roadLocation.getName() : null );
	}
	
	@Override
	public boolean isUGC() {
		return ( ugc != null ? ugc : false );
	}

	@Override
	public boolean isMobileSpeedControl() {
		// Checks the raw strings directly, not the cached report type.
		return (
				AREA_TYPE_ROAD.equals(areaType) &&
				TYPE_SPEEDCONTROL.equals(type) &&
				SUBTYPE_SPEEDCONTROL_MOBILE.equals(subtype) );
	}

	@Override
	public boolean isFixedSpeedControl() {
		return (
				AREA_TYPE_ROAD.equals(areaType) &&
				TYPE_SPEEDCONTROL.equals(type) &&
				SUBTYPE_SPEEDCONTROL_FIXED.equals(subtype) );
	}

	@Override
	public String getRoadNameAN() {
		if ( _roadType == null ) {
			processRoadName();
		}
		// Rebuilds a bare road name from the parsed parts, so "N201;extra" becomes "N201"; other
		// roads give null.
		switch ( _roadType ) {
		case RoadTypePrimary:
			return PRIMARY_ROAD + _roadNumber.toString();
		case RoadTypeSecondary:
			return SECONDARY_ROAD + _roadNumber.toString();
		default:
			return null;
		}
	}

	@Override
	public RoadType getRoadType() {
		if ( _roadType == null ) {
			processRoadName();
		}
		return _roadType;
	}

	@Override
	public Integer getRoadNumber() {
		if ( _roadType == null ) {
			processRoadName();
		}
		return _roadNumber;
	}

	@Override
	public String getRoadLocationHMP() {
		if ( _roadType == null ) {
			processRoadName();
		}
		return _roadLocationHMP;
	}
	
	@Override
	public ReportType getReportType() {
		if ( _reportType == null ) {
			_reportType = ReportType.of(this);
		}
		return _reportType;
	}

	@Override
	public BoundingBoxE6 getBoundingBox() {

		// A cached box is returned as is; a report with no usable segment box caches nothing and
		// is scanned again on each call.
		if ( _boundingBox != null ) {
			return _boundingBox;
		}

		int maxLatitudeE6 = Integer.MIN_VALUE;
		int minLatitudeE6 = Integer.MAX_VALUE;
		int maxLongitudeE6 = Integer.MIN_VALUE;
		int minLongitudeE6 = Integer.MAX_VALUE;

		if ( segments == null || segments.isEmpty() ) {
			return null;
		}

		for ( ReportSegment reportSegment : segments ) {

			BoundingBoxE6 segmentBoundingBox = reportSegment.getBoundingBox();

			if ( segmentBoundingBox == null ) {
				continue;
			}

			// Integer.MIN_VALUE marks that no segment box has been seen yet, so the first usable
			// box seeds all four extremes.
			if ( Integer.MIN_VALUE == maxLatitudeE6 ) {

				maxLatitudeE6 = segmentBoundingBox.getNorthE6();
				maxLongitudeE6 = segmentBoundingBox.getEastE6();
				minLatitudeE6 = segmentBoundingBox.getSouthE6();
				minLongitudeE6 = segmentBoundingBox.getWestE6();

			} else {

				// Grows the box to cover each further segment: boxes N10 E20 S5 W15 and N12 E18 S3
				// W16 merge to N12 E20 S3 W15.
				maxLatitudeE6 = Math.max(maxLatitudeE6, segmentBoundingBox.getNorthE6());
				maxLongitudeE6 = Math.max(maxLongitudeE6, segmentBoundingBox.getEastE6());
				minLatitudeE6 = Math.min(minLatitudeE6, segmentBoundingBox.getSouthE6());
				minLongitudeE6 = Math.min(minLongitudeE6, segmentBoundingBox.getWestE6());

			}

		}

		if ( Integer.MIN_VALUE < maxLatitudeE6 ) {

			// Arguments go north, east, south, west.
			_boundingBox = new BoundingBoxE6(maxLatitudeE6, maxLongitudeE6, minLatitudeE6, minLongitudeE6);

		}

		return _boundingBox;

	}

	@Override
	public boolean withinRadius(Location location, float meters) {

		if ( location == null ) {
			return false;
		}

		GeoPoint geoPoint = new GeoPoint(location);

		GeoPoint reportGeoPoint = getGeoPoint();

		// The report point is tried first, then every vertex of every segment; the comparison is
		// strict, so a distance equal to the radius does not count.
		if ( reportGeoPoint != null ) {

			int distance = reportGeoPoint.distanceTo(geoPoint);

			if ( distance < meters ) {
				return true;
			}

		}

		List<ReportSegment> segments = getSegments();

		if ( segments == null ) {
			return false;
		}

		for ( ReportSegment segment : segments ) {

			if ( segment.withinRadius(geoPoint, meters) ) {
				return true;
			}

		}

		return false;

	}


	@Override
	public boolean intersects(BoundingBoxE6 boundingBox) {

		if ( boundingBox == null ) {
			return false;
		}

		GeoPoint geoPoint = getGeoPoint();

		// A point inside the box is enough, even if the segments lie outside it.
		if ( geoPoint != null && boundingBox.containsPoint(geoPoint) ) {
			return true;
		}

		BoundingBoxE6 topLevelBoundingBox = getBoundingBox();

		if ( topLevelBoundingBox == null ) {
			return false;
		}

		// Strict overlap test on both axes: boxes that only share an edge, such as one whose west
		// equals the other's east, do not intersect.
		if (
				topLevelBoundingBox.getWestE6() < boundingBox.getEastE6() &&
				topLevelBoundingBox.getEastE6() > boundingBox.getWestE6() &&
				topLevelBoundingBox.getSouthE6() < boundingBox.getNorthE6() &&
				topLevelBoundingBox.getNorthE6() > boundingBox.getSouthE6() ) {
			return true;
		}

		return false;

	}
	
	@Override
	public boolean isNewerThan(Report otherReport) {
		// Uses the report timestamp, falling back to the fetch timestamp of the model item.
		Date thisDate = getTimestamp();
		if ( thisDate == null ) {
			thisDate = getFetchTimestamp();
		}
		Date otherDate = otherReport.getTimestamp();
		if ( otherDate == null ) {
			otherDate = otherReport.getFetchTimestamp();
		}
		// With both dates a strictly later one wins, so equal dates give false; otherwise this
		// report is newer only if it has a date and the other has none.
		if ( thisDate != null && otherDate != null ) {
			return ( thisDate.compareTo(otherDate) > 0 );
		}
		return ( thisDate != null );
	}

}

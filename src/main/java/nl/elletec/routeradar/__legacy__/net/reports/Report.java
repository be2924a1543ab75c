/*
 * Defines the traffic report model: string constants for area types, report types and
 * speed-control subtypes, shared comparators for sorting reports, and the ReportType tree used to
 * classify them. COMPARATOR sorts by area type and hands pairs of road reports to ROAD_COMPARATOR,
 * which breaks ties with CASE_INSENSITIVE_COMPARATOR and GEO_POINT_COMPARATOR.
 * GEO_POINT_COMPARATOR keeps one lazily built reference point shared by every caller, so the API
 * configuration must be available by the first comparison of two non-null points. ReportTypeSet
 * answers membership queries against the type tree.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import android.location.Location;

import com.zaltaro.model.content.ModelEntity;
import com.google.gson.annotations.Expose;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.net.drive.DriveContext;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.api.geojson.Point;

public interface Report extends ModelEntity {

	public static final String AREA_TYPE_ROAD = "road";
	public static final String AREA_TYPE_REGION = "region";
	public static final String AREA_TYPE_COUNTRY = "country";

	/**
	 * Type and subtype values matched by ReportType.fromTypes and fromFullType; subtypes only
	 * refine the speedcontrol type.
	 */
	public static final String TYPE_JAM = "jam";
	public static final String TYPE_SPEEDCONTROL = "speedcontrol";
	public static final String SUBTYPE_SPEEDCONTROL_MOBILE = "mobile";
	public static final String SUBTYPE_SPEEDCONTROL_FIXED = "fixed";
	public static final String TYPE_AVERAGE_SPEEDCONTROL = "average-speedcontrol";
	public static final String TYPE_INCIDENT = "incident";
	public static final String TYPE_CONSTRUCTION = "construction";
	public static final String TYPE_ROADBLOCK = "roadblock";
	public static final String TYPE_DANGER = "danger";

	// Orders by area type; road reports of equal area type are ordered by ROAD_COMPARATOR
	Comparator<Report> COMPARATOR = new Comparator<Report>() {

		@Override
		public int compare(Report report, Report otherReport) {
			String areaType = report.getAreaType();
			String otherAreaType = otherReport.getAreaType();
			// Null area types sort after all others. Only two road reports go on to the
			// road-specific ordering; two region reports return 0.
			int result = Report.CASE_INSENSITIVE_COMPARATOR.compare(areaType, otherAreaType);
			return ( result == 0 && AREA_TYPE_ROAD.equals(areaType) ? Report.ROAD_COMPARATOR.compare(report, otherReport) : result );
		}

	};

	// Primary roads first, then secondary roads, then other roads
	Comparator<Report> ROAD_COMPARATOR = new Comparator<Report>() {

		@Override
		public int compare(Report report, Report otherReport) {
			RoadType roadType = report.getRoadType();
			RoadType otherRoadType = otherReport.getRoadType();
			// Starts at -1 so that the primary and secondary branches below can return it
			// unchanged when this report's road type ranks higher.
			int result = -1;
			if ( roadType == otherRoadType ) {
				if ( roadType != RoadType.RoadTypeOther ) {
					// Primary and secondary roads always have a number, set when their name
					// matched, so they sort by it: A2 against A12 gives 2 - 12 = -10, putting A2
					// first.
					result = report.getRoadNumber().intValue() - otherReport.getRoadNumber().intValue();
				} else {
					// Unnumbered roads sort by their starting point, then by road name, with nulls
					// last.
					result = Report.CASE_INSENSITIVE_COMPARATOR.compare(report.getFrom(), otherReport.getFrom());
					if ( result == 0 ) {
						result = Report.CASE_INSENSITIVE_COMPARATOR.compare(report.getRoadName(), otherReport.getRoadName());
					}
				}
				if ( result == 0 ) {
					result = Report.GEO_POINT_COMPARATOR.compare(report.getGeoPoint(), otherReport.getGeoPoint());
				}
			} else {
				// Different road types: primary comes before everything and secondary before other
				// (-1); secondary against primary, and other against anything, fall through to 1.
				switch ( roadType ) {
				case RoadTypePrimary:
					return result;
				case RoadTypeSecondary:
					if ( RoadType.RoadTypeOther == otherRoadType ) {
						return result;
					}
					break;
				case RoadTypeOther:
					break;
				default:
					return 0;
				}
				result = 1;
			}
			return result;
		}

	};

	// Orders points by distance from the north-west corner of the tile server bounding box; nulls last
	Comparator<GeoPoint> GEO_POINT_COMPARATOR = new Comparator<GeoPoint>() {

		// Built on the first comparison of two non-null points and then reused for every later
		// comparison by any caller.
		private GeoPoint referencePoint;

		@Override
		public int compare(GeoPoint point, GeoPoint otherPoint) {
			if ( point != null && otherPoint != null ) {
				if ( referencePoint == null ) {
					BoundingBoxE6 tileServerBoundingBox = RouteradarApi.getInstance().config.getTileServerBoundingBox();
					referencePoint = new GeoPoint(tileServerBoundingBox.getNorthE6(), tileServerBoundingBox.getWestE6());
				}
				// Nearer to the corner sorts first; the result is the distance difference, so
				// distances 300 and 500 give -200.
				return referencePoint.distanceTo(point) - referencePoint.distanceTo(otherPoint);
			}
			if ( point == null && otherPoint == null ) {
				return 0;
			}
			if ( point != null ) {
				return -1;
			}
			return 1;
		}

	};

	// Case-insensitive string order; nulls last
	Comparator<String> CASE_INSENSITIVE_COMPARATOR = new Comparator<String>() {

		@Override
		public int compare(String string, String otherString) {
			if ( string != null && otherString != null ) {
				return string.compareToIgnoreCase(otherString);
			}
			if ( string == null && otherString == null ) {
				return 0;
			}
			if ( string != null ) {
				return -1;
			}
			return 1;
		}

	};

	
	public class Confirm {
		
		@Expose private DriveContext context;
		@Expose private final Boolean set;
		
		public Confirm(DriveContext context, boolean set) {
			this.set = Boolean.valueOf(set);
		}
		
	}
	
	/**
	 * Payload for flagging a report, pairing the drive context with a problem code such as
	 * INCORRECT.
	 */
	public class Flag {
		
		public static final String INCORRECT = "incorrrect";
		
		@Expose private final DriveContext context;
		@Expose private final String problem;
		
		public Flag(DriveContext context, String problem) {
			this.context = context;
			this.problem = problem;
		}
		
	}

	String getAreaType();

	Date getTimestamp();

	String getType();

	String getSubtype();

	String getFrom();

	String getTo();
	
	String getFromToSummary();

	String getReason();

	String getAreaDetail();
	
	String getDescription();
	
	String getAdvice();
	
	String getRestriction();

	String getRoadName();

	String getRoadNameAN();

	/**
	 * Derived from the road name: A roads are primary, N roads secondary, everything else other.
	 */
	enum RoadType { RoadTypePrimary, RoadTypeSecondary, RoadTypeOther };

	String getRoadLocationName();
	
	String getReportedBy();
	
	int getConfirmCount();
	
	int getFlagCount();

	RoadType getRoadType();

	Integer getRoadNumber();

	String getRoadLocationHMP();

	Date getStartDatetime();

	Date getEndDatetime();

	Float getTotalDelay();

	Integer getTotalDelayTrend();

	Float getTotalLength();

	Integer getTotalLengthTrend();

	Float getTotalAvgSpeed();

	GeoPoint getGeoPoint();

	Point getPoint();

	List<ReportSegment> getSegments();

	RoadLocation getRoadLocation();
	
	boolean withinRadius(Location location, float radius);

	boolean intersects(BoundingBoxE6 boundingBox);

	BoundingBoxE6 getBoundingBox();

	/**
	 * Each constant names its parent, so RoadSpeedcontrolMobile sits under RoadSpeedcontrol, which
	 * sits under Road; Unsupported, Country, Region and Road are roots.
	 */
	enum ReportType { 
		Unsupported, 
		Country("country"), 
			Region("region"), 
			Road("road"), 
				RoadJam(Report.ReportType.Road, "jam"), 
				RoadSpeedcontrol(Report.ReportType.Road, "speedcontrol"), 
					RoadSpeedcontrolMobile(Report.ReportType.RoadSpeedcontrol, "mobile"), 
					RoadSpeedcontrolFixed(Report.ReportType.RoadSpeedcontrol, "fixed"), 
				RoadAverageSpeedcontrol(Report.ReportType.Road, "average-speedcontrol"), 
				RoadIncident(Report.ReportType.Road, "incident"), 
				RoadConstruction(Report.ReportType.Road, "construction"), 
				RoadRoadBlock(Report.ReportType.Road, "roadblock"), 
				RoadDanger(Report.ReportType.Road, "danger");
		
		private final ReportType parentType;
		private final String typeName;
		
		ReportType() {
			this(null);
		}
		
		ReportType(String typeName) {
			this(null, typeName);
		}
		
		ReportType(ReportType parentType, String typeName) {
			this.typeName = typeName;
			this.parentType = parentType;
		}
		
		/**
		 * Walks from this type up the parent chain looking for check:
		 * RoadSpeedcontrolFixed.isOrWithin(Road) passes Fixed, Speedcontrol, then Road and returns
		 * true, while Road.isOrWithin(RoadJam) returns false.
		 */
		public boolean isOrWithin(ReportType check) {
			if ( check == null ) {
				return false;
			}
			ReportType here = this;
			while ( here != null ) {
				if ( check == here ) {
					return true;
				}
				here = here.parentType;
			}
			return false;
		}
		
		/**
		 * Classifies a report from its raw area type, type and subtype strings; a null report is
		 * Unsupported.
		 */
		public static ReportType of(Report report) {
			if ( report == null ) {
				return Unsupported;
			}
			return fromFullType(report.getAreaType(), report.getType(), report.getSubtype());
		}
		
		public static ReportType fromAreaType(String areaType) {
			if ( AREA_TYPE_ROAD.equals(areaType) ) {
				return Road;
			}
			if ( AREA_TYPE_REGION.equals(areaType) ) {
				return Region;
			}
			if ( AREA_TYPE_COUNTRY.equals(areaType) ) {
				return Country;
			}
			return Unsupported;
		}
		
		/**
		 * Without a type the bare area type is returned, so ("region", null) gives Region. Only
		 * road area types take a type: ("road", "jam") gives RoadJam, while ("road", "fog") or
		 * ("region", "jam") give Unsupported.
		 */
		public static ReportType fromTypes(String areaType, String type) {
			ReportType baseType = fromAreaType(areaType);
			if ( type == null ) {
				return baseType;
			}
			switch ( baseType ) {
			case Road:
				if ( TYPE_JAM.equals(type) ) {
					return RoadJam;
				}
				if ( TYPE_SPEEDCONTROL.equals(type) ) {
					return RoadSpeedcontrol;
				}
				if ( TYPE_AVERAGE_SPEEDCONTROL.equals(type) ) {
					return RoadAverageSpeedcontrol;
				}
				if ( TYPE_INCIDENT.equals(type) ) {
					return RoadIncident;
				}
				if ( TYPE_CONSTRUCTION.equals(type) ) {
					return RoadConstruction;
				}
				if ( TYPE_ROADBLOCK.equals(type) ) {
					return RoadRoadBlock;
				}
				if ( TYPE_DANGER.equals(type) ) {
					return RoadDanger;
				}
				break;
			default:
			}
			return Unsupported;
		}
		
		/**
		 * Only RoadSpeedcontrol is refined by subtype; a missing or unknown subtype leaves it as
		 * RoadSpeedcontrol, and every other result of fromTypes is returned unchanged.
		 */
		public static ReportType fromFullType(String areaType, String type, String subtype) {
			
			ReportType baseType = fromTypes(areaType, type);
			if ( type == null ) {
				return baseType;
			}
			switch ( baseType ) {
			case RoadSpeedcontrol:
				if ( SUBTYPE_SPEEDCONTROL_MOBILE.equals(subtype) ) {
					return RoadSpeedcontrolMobile;
				}
				if (SUBTYPE_SPEEDCONTROL_FIXED.equals(subtype) ) {
					return RoadSpeedcontrolFixed;
				}
			default:
			}
			return baseType;
		}
		
	}
	
	public class ReportTypeSet extends HashSet<ReportType> {
		
		@Override
		public boolean contains(Object object) {
			// True when some member is the queried type or lies beneath it: a set holding RoadJam
			// contains Road, but a set holding Road does not contain RoadJam. Any object that is
			// not a ReportType is absent.
			if ( ! (object instanceof ReportType) ) {
				return false;
			}
			if ( super.contains(object) ) {
				return true;
			}
			for ( ReportType other : this ) {
				if ( other.isOrWithin((ReportType) object) ) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * The opposite direction: true when the queried type is a member or lies beneath one, so a
		 * set holding Road is compatible with RoadJam. super.contains is used because the override
		 * would test the other direction.
		 */
		public boolean containsCompatible(ReportType reportType) {
			if ( super.contains(reportType) ) {
				return true;
			}
			for ( ReportType other : this ) {
				if ( reportType.isOrWithin(other) ) {
					return true;
				}
			}
			return false;
		}
	
	}


	ReportType getReportType();

	Date getConfirmTimestamp();

	boolean isUGC();

	boolean isMobileSpeedControl();

	boolean isFixedSpeedControl();

	boolean isNewerThan(Report otherReport);

}

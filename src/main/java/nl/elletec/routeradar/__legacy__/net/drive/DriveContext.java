/*
 * Captures a snapshot of a drive from one Location plus a battery level, in fields marked for Gson
 * serialization. currentDriveContext reads the last location from the application session state
 * and the battery level from the battery monitor. newInstance returns null when there is no
 * location, so callers get either a context built from a location or nothing.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import android.location.Location;

import com.google.gson.annotations.Expose;

import java.util.Date;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.net.api.geojson.Point;

public class DriveContext
{

	@Expose
	private Point location;

	@Expose
	private Float heading;

	@Expose
	private Float speed;

	/**
	 * Altitude and accuracy are boxed so they stay null when the Location lacks them.
	 */
	@Expose
	private Double altitude;

	@Expose
	private Float accuracy;

	@Expose
	private Integer batteryLevel;

	@Expose
	private String source;

	@Expose
	private Date timestamp;

	public static DriveContext currentDriveContext()
	{
		Location gpsLocation = RouteradarApplication.sessionState.getLastLocation();
		int batteryLevel = RouteradarApplication.batteryMonitor.getBatteryLevel();
		return newInstance(gpsLocation, batteryLevel);
	}

	public static DriveContext newInstance(Location gpsLocation, int batteryLevel)
	{
		if (gpsLocation == null)
		{
			return null;
		}
		return new DriveContext(gpsLocation, batteryLevel);
	}

	/**
	 * The no-argument constructor leaves every field null, for instance when Gson builds an
	 * instance from JSON.
	 */
	public DriveContext()
	{
	}

	private DriveContext(Location gpsLocation, int batteryLevel)
	{
		// Longitude comes before latitude, the GeoJSON order.
		location = new Point(gpsLocation.getLongitude(), gpsLocation.getLatitude());
		heading = gpsLocation.getBearing();
		// m/s to km/h
		speed = gpsLocation.getSpeed() * 3.6f;
		if (gpsLocation.hasAltitude())
		{
			altitude = gpsLocation.getAltitude();
		}
		if (gpsLocation.hasAccuracy())
		{
			accuracy = gpsLocation.getAccuracy();
		}
		this.batteryLevel = batteryLevel;
		source = gpsLocation.getProvider();
		// The timestamp is the fix time from the Location, not the time this object was built.
		timestamp = new Date(gpsLocation.getTime());
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public GeoPoint getGeoPoint()
	{
		return location != null ? location.getGeoPoint() : null;
	}

}

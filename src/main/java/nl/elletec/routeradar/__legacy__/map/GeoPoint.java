/*
 * Stores a position as latitude and longitude in integer microdegrees plus an integer altitude,
 * and exposes it through MapLocation in both microdegrees and degrees. Points are built from
 * degrees, microdegrees or an Android Location, and are copied with clone. Two points are equal
 * only when all three values match. A point passes through a Parcel in latitude, longitude,
 * altitude order, and distanceTo measures from it to any MapLocation.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GeoPoint implements Parcelable, Serializable, Cloneable, MapLocation
{

	private int latitudeE6;
	private int longitudeE6;
	private int altitude;

	/**
	 * Altitude stays 0 with this constructor and with the two-argument double constructor.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public GeoPoint(double latitude, double longitude)
	{
		this.latitudeE6 = (int) (latitude * 1E6);
		this.longitudeE6 = (int) (longitude * 1E6);
	}

	public GeoPoint(double latitude, double longitude, double altitude)
	{
		this.latitudeE6 = (int) (latitude * 1E6);
		this.longitudeE6 = (int) (longitude * 1E6);
		this.altitude = (int) altitude;
	}

	/**
	 * Latitude and longitude are truncated as in the degree constructors, and the altitude loses
	 * its fraction.
	 */
	public GeoPoint(Location location)
	{
		this(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	@Override
	public int getLongitudeE6()
	{
		return longitudeE6;
	}

	@Override
	public int getLatitudeE6()
	{
		return latitudeE6;
	}

	@Override
	public double getLongitude()
	{
		// Dividing by 1E6 reverses the constructor scaling, so 52370215 gives 52.370215.
		return longitudeE6 / 1E6;
	}

	@Override
	public double getLatitude()
	{
		return latitudeE6 / 1E6;
	}

	@Override
	public Object clone()
	{
		GeoPoint point = new GeoPoint(this.latitudeE6, this.longitudeE6);
		point.altitude = this.altitude;
		return point;
	}

	@Override
	public String toString()
	{
		return latitudeE6 + "," + longitudeE6 + "," + altitude;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (o == this)
		{
			return true;
		}
		// Because the classes must match exactly, an instance of a subclass never equals a plain
		// GeoPoint.
		if (o.getClass() != getClass())
		{
			return false;
		}

		GeoPoint gp = (GeoPoint) o;
		return gp.latitudeE6 == this.latitudeE6 && gp.longitudeE6 == this.longitudeE6 && gp.altitude == this.altitude;
	}

	@Override
	public int hashCode()
	{
		// The int arithmetic may overflow and wrap, but the hash stays consistent with equals
		// because it uses the same three fields.
		return (latitudeE6 * 17 + longitudeE6) * 37 + altitude;
	}

	public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>()
	{
		public GeoPoint createFromParcel(Parcel source)
		{
			return readPoint(source);
		}

		public GeoPoint[] newArray(int size)
		{
			return createArray(size);
		}

		public GeoPoint readPoint(Parcel source)
		{
			return new GeoPoint(source);
		}

		public GeoPoint[] createArray(int size)
		{
			return new GeoPoint[size];
		}

	};

	/**
	 * Fields are read in the order writeToParcel writes them: latitude, longitude, altitude.
	 */
	private GeoPoint(Parcel src)
	{
		latitudeE6 = src.readInt();
		longitudeE6 = src.readInt();
		altitude = src.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(latitudeE6);
		dest.writeInt(longitudeE6);
		dest.writeInt(altitude);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Great-circle distance in meters (spherical law of cosines).
	 */
	public int distanceTo(MapLocation other)
	{
		// Microdegrees are scaled back to degrees and multiplied by the float radians-per-degree
		// factor, which keeps only single precision.
		double lat1 = latitudeE6 * 0.017453292f / 1E6;
		double lon1 = longitudeE6 * 0.017453292f / 1E6;
		double lat2 = other.getLatitudeE6() * 0.017453292f / 1E6;
		double lon2 = other.getLongitudeE6() * 0.017453292f / 1E6;
		// The acos argument is the cosine of the central angle between the two points. It is
		// scaled by a 6378137 m earth radius and truncated to whole meters.
		return (int) (6.378137E6 * Math
				.acos(Math.cos(lon1) * Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2) + Math.cos(lat1) * Math.sin(lon1)
						* Math.cos(lat2) * Math.sin(lon2) + Math.sin(lat1) * Math.sin(lat2)));

	}

}

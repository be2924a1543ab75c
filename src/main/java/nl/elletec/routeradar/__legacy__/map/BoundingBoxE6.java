/*
 * Holds a latitude/longitude rectangle as four integer microdegree edges (degrees times
 * 1,000,000). It can be built from edges directly, from degrees, or as the tightest box around a
 * list of GeoPoint values. It answers point-in-box tests for any MapLocation. It is written to an
 * Android Parcel in north, east, south, west order, and readFromParcel reads the edges back in
 * that same order.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The bounding box of a map or an arbitrary set of points.
 */
public class BoundingBoxE6 implements Parcelable, Serializable
{

	protected final int north;
	protected final int east;
	protected final int south;
	protected final int west;

	public BoundingBoxE6(int north, int east, int south, int west)
	{
		this.north = north;
		this.east = east;
		this.south = south;
		this.west = west;
	}

	/**
	 * Degrees are scaled by 1E6 and truncated toward zero, so 52.3702157 becomes 52370215.
	 */
	public BoundingBoxE6(double north, double east, double south, double west)
	{
		this.north = (int) (north * 1E6);
		this.east = (int) (east * 1E6);
		this.south = (int) (south * 1E6);
		this.west = (int) (west * 1E6);
	}

	public int getNorthE6()
	{
		return this.north;
	}

	public int getSouthE6()
	{
		return this.south;
	}

	public int getEastE6()
	{
		return this.east;
	}

	public int getWestE6()
	{
		return this.west;
	}

	@Override
	public String toString()
	{
		return "N:" + north + "; E:" + east + "; S:" + south + "; W:" + west;
	}

	/**
	 * Each point widens the extremes. An empty list keeps the start values, north
	 * Integer.MIN_VALUE and south Integer.MAX_VALUE, which gives a box that contains no point.
	 */
	public static BoundingBoxE6 boundingBoxOf(ArrayList<? extends GeoPoint> points)
	{
		int north = Integer.MIN_VALUE, south = Integer.MAX_VALUE;
		int east = Integer.MIN_VALUE, west = Integer.MAX_VALUE;
		for (GeoPoint geoPoint : points)
		{
			int latitudeE6 = geoPoint.getLatitudeE6();
			int longitudeE6 = geoPoint.getLongitudeE6();
			north = Math.max(north, latitudeE6);
			south = Math.min(south, latitudeE6);
			east = Math.max(east, longitudeE6);
			west = Math.min(west, longitudeE6);
		}
		return new BoundingBoxE6(north, east, south, west);
	}

	public boolean containsPoint(MapLocation mapLocation)
	{
		return containsE6(mapLocation.getLatitudeE6(), mapLocation.getLongitudeE6());
	}

	public boolean containsE6(int latitudeE6, int longitudeE6)
	{
		// Edges are exclusive, so a point exactly on a border is outside. A box whose west is not
		// below its east contains nothing.
		return (latitudeE6 < north && latitudeE6 > south && longitudeE6 < east && longitudeE6 > west);
	}

	public static final Parcelable.Creator<BoundingBoxE6> CREATOR = new Parcelable.Creator<BoundingBoxE6>()
	{
		public BoundingBoxE6 createFromParcel(Parcel source)
		{
			return readFromParcel(source);
		}

		public BoundingBoxE6[] newArray(int size)
		{
			return new BoundingBoxE6[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(north);
		dest.writeInt(east);
		dest.writeInt(south);
		dest.writeInt(west);
	};

	/**
	 * The four ints must be read in the order writeToParcel wrote them.
	 */
	private static BoundingBoxE6 readFromParcel(Parcel source)
	{
		int north = source.readInt();
		int east = source.readInt();
		int south = source.readInt();
		int west = source.readInt();
		return new BoundingBoxE6(north, east, south, west);
	}

}

/*
 * Read access to a position in both integer microdegrees and floating-point degrees, implemented
 * by GeoPoint.
 */
package nl.elletec.routeradar.__legacy__.map;

public interface MapLocation
{

	public abstract int getLongitudeE6();

	public abstract int getLatitudeE6();

	public abstract double getLongitude();

	public abstract double getLatitude();

}

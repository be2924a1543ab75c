/*
 * Callback that receives each new Android Location together with a LocationFix.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.location.Location;

public interface LocationListener2
{

	public abstract void onLocationUpdate(Location location, LocationFix locationFix);

}

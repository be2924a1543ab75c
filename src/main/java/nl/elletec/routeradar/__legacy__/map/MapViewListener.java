package nl.elletec.routeradar.__legacy__.map;

import com.zentatec.ngx.map.SKMapViewHolder;

/**
 * Told by the map view when its surface is ready and when the user moves, rotates or zooms the
 * map.
 */
public interface MapViewListener
{

	public abstract void onMapReady(SKMapViewHolder mapView);

	public abstract void onMapRotated(float bearing);

	public abstract void onMapMoved();

	public abstract void onMapZoomed();

}

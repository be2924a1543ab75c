package nl.elletec.routeradar.__legacy__.map;

import com.zentatec.ngx.map.SKMapViewHolder;

/**
 * Combines zoom control, map attachment and the onStart and onStop lifecycle hooks.
 */
public interface MapViewListener
{

	public abstract void setZoomLevel(float zoomLevel);

	public abstract void attachMapView(SKMapViewHolder mapView);

	public abstract void onStart();

	public abstract void onStop();

}

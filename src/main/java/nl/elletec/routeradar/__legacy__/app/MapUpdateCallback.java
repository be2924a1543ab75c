/*
 * Callback raised when a newer map version has been detected.
 */
package nl.elletec.routeradar.__legacy__.app;

public interface MapUpdateCallback {
	
	void onNewVersionAvailable();
	
}

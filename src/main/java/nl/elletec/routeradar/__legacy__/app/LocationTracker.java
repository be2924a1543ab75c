package nl.elletec.routeradar.__legacy__.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.positioner.SKPositionerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.LocationFix;
import nl.elletec.routeradar.__legacy__.map.LocationListener2;

/**
 * Shared location feed: runs GPS and network updates only while at least one MapLocationSource is
 * registered, filters fixes and forwards them to the SDK and the listeners.
 */
public class LocationTracker implements LocationListener {

    private final long minTime;
    private final float minDistance;

    private final LocationManager locationManager;
    private final List<MapLocationSource> listeners;

    private boolean running;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private Location lastLocation;

    public LocationTracker() {
        this(0, 0);
    }

    /**
     * minTime in milliseconds and minDistance in metres go straight to requestLocationUpdates; the
     * no-argument constructor asks for every update.
     */
    public LocationTracker(final long minTime, final float minDistance) {
        this.minTime = minTime;
        this.minDistance = minDistance;

        this.locationManager = (LocationManager) RouteradarApplication.context.getSystemService(Context.LOCATION_SERVICE);
        this.listeners = Collections.synchronizedList(new ArrayList<MapLocationSource>());
    }

    /**
     * @return <tt>true</tt> if locationListener is running, <tt>false</tt>
     * otherwise
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return <tt>true</tt> if the gps provider is enabled, <tt>false</tt>
     * otherwise
     */
    public boolean isGpsAvailable() {
        if (!isRunning()) {
            startUpdates();
            // Updates started just to look stop again unless a source is registered.
            final boolean available = gpsEnabled;
            if (listeners.isEmpty()) {
                stopUpdates();
            }
            return available;
        }
        return gpsEnabled;
    }

    private void setProviderEnabled(final String provider, final boolean enabled) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            this.gpsEnabled = enabled;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            this.networkEnabled = enabled;
        }
    }

    private boolean hasLocationPermission() {
        return (android.support.v4.app.ActivityCompat.checkSelfPermission(RouteradarApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(
                RouteradarApplication.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Without both fine and coarse permission this does nothing and running stays false, so a
     * later call tries again.
     */
    private synchronized void startUpdates() {
        if (isRunning()) {
            return;
        }
        if (!hasLocationPermission()) {
            return;
        }

        running = true;
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        }
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
        }
        // Gather all enabled providers
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            setProviderEnabled(provider, true);
        }
    }

    private void stopUpdates() {
        if (!isRunning()) {
            return;
        }
        running = false;
        gpsEnabled = false;
        networkEnabled = false;
        locationManager.removeUpdates(this);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Iterating a synchronized list requires holding its lock, so concurrent add or remove waits
     * until delivery ends.
     */
    private void notifyListeners(Location location) {
        synchronized (listeners) {
            for (MapLocationSource listener : listeners) {
                listener.deliverLocation(location);
            }
        }
    }

    private void addListener(final MapLocationSource listener) {
        listeners.add(listener);
        startUpdates();
    }

    private void removeListener(final MapLocationSource listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stopUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix is always kept. After that a fix that is not better is dropped without
        // notice.
        if (this.lastLocation == null) {
            storeLocation(location);
        } else if (isBetterLocation(location)) {
        	//
        	// Sanitize heading information for slow or stationary locations
        	//
        	if (!this.lastLocation.hasBearing()) {
        		storeLocation(location);
        		return;
        	} else if (!location.hasBearing() || !location.hasSpeed()) {
        		// Copy heading from last location
        		location.setBearing(this.lastLocation.getBearing());
        	} else if (location.hasSpeed()) {
        		//
        		// Suppress heading information for very slow locations (< 5 km/h)
        		//
        		if (location.getSpeed() < 1.39f) {
        			// Update to last location settings
        			location.setBearing(this.lastLocation.getBearing());
        			location.setSpeed(0);
        		} else {
        			float distance = location.distanceTo(this.lastLocation);
            		// Example: 20 m travelled in 10 s gives 2 m/s, so the heading is kept. Fixes
            		// with the same or earlier time skip this check.
            		float timeDiff = (float) (location.getTime() - this.lastLocation.getTime()) / 1_000;
            		if (timeDiff > 0) {
            			float speed = distance / timeDiff;
            			// A low average speed since the last location also means (almost) standing still
                		if (speed < 1.39f) {
                			location.setBearing(this.lastLocation.getBearing());
                			location.setSpeed(0);
                		}
            		}
        		}
        	}
            storeLocation(location);
        }
    }

    private void storeLocation(final Location location) {
        this.lastLocation = location;
        // Notify SDK we have a new location
        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(lastLocation));
        notifyListeners(this.lastLocation);
    }

    /**
     * Fixes more than 120 s newer always win and those more than 120 s older always lose. In
     * between, a smaller accuracy radius wins; a newer fix also wins if its accuracy is equal, or
     * worse by at most 200 m and from the same provider.
     */
    private boolean isBetterLocation(final Location location) {
        if (this.lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - this.lastLocation.getTime();
        if (timeDelta > 120_000) {
            // More than two minutes after previous location: assume it is better
            return true;
        } else if (timeDelta < -120_000) {
            // More than two minutes before previous location
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - this.lastLocation.getAccuracy());

        // More accurate is always better
        if (accuracyDelta < 0) {
            return true;
        }
        // A newer location with the same accuracy is better
        final boolean isNewer = timeDelta > 0;
        if (isNewer && accuracyDelta <= 0) {
            return true;
        }

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(location.getProvider(), this.lastLocation.getProvider());

        if (isNewer && accuracyDelta <= 200 && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing to do so far
    }

    @Override
    public void onProviderEnabled(String provider) {
        setProviderEnabled(provider, true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        setProviderEnabled(provider, false);
    }

    /**
     * Adapter between one LocationListener2 and the shared tracker in
     * RouteradarApplication.sessionState.
     */
    public static class MapLocationSource implements LocationFix {

        LocationListener2 callback;

        public Location getLocation() {
            return RouteradarApplication.sessionState.getLastLocation();
        }

        @Override
        public boolean start(LocationListener2 callback) {
            stop();
            this.callback = callback;
            RouteradarApplication.sessionState.addListener(this);
            boolean running = RouteradarApplication.sessionState.isRunning();
            if (running) {
                // Immediately deliver last location, but only if it exists
                final Location lastLocation = getLocation();
                if (lastLocation != null) {
                    callback.onLocationUpdate(lastLocation, this);
                }
            }
            // False when permissions are missing; the source stays registered, and a later
            // startUpdates from another listener will deliver to it.
            return running;
        }

        @Override
        public void stop() {
            // The null check makes stop idempotent, so the tracker never sees a removal it did not
            // get.
            if (callback != null) {
                RouteradarApplication.sessionState.removeListener(this);
                callback = null;
            }
        }

        private void deliverLocation(Location location) {
            callback.onLocationUpdate(location, this);
        }

    }
}

/*
 * Fans out route manager callbacks to any number of listeners. The constructor installs the
 * dispatcher as the route manager's listener. Each callback copies the listener list while holding
 * its lock, then calls every listener in the copy outside the lock. Listeners can therefore add or
 * remove themselves while being notified, as NavigationSession does, and such changes take effect
 * from the next callback.
 */
package nl.elletec.routeradar.__legacy__.navigation;

import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteJsonAnswer;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.routing.SKRouteManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteListenerDispatcher implements SKRouteListener {

    /**
     * A synchronized list locks single add and remove calls; iterating needs an explicit lock on
     * the list, which the copy steps hold.
     */
    private final List<SKRouteListener> listeners;

    /**
     * Constructing a dispatcher registers it with the route manager singleton.
     */
    public RouteListenerDispatcher() {
        this.listeners = Collections.synchronizedList(new ArrayList<SKRouteListener>());

        // set up listener
        SKRouteManager.getInstance().setRouteListener(this);
    }

    public void addListener(SKRouteListener listener) {
        // Duplicates are allowed; a listener added twice receives each callback twice.
        listeners.add(listener);
    }

    public void removeListener(SKRouteListener listener) {
        // Removes one occurrence; does nothing if the listener is absent.
        listeners.remove(listener);
    }

    @Override
    public void onRouteCalculationCompleted(SKRouteInfo skRouteInfo) {

        // copy listeners
        final List<SKRouteListener> listeners;
        synchronized (this.listeners) {
            // Snapshot taken under the list's own lock, so concurrent add/remove cannot break the
            // copy.
            listeners = new ArrayList<>(this.listeners);
        }

        // notify listeners
        for (final SKRouteListener listener : listeners) {
            // Runs outside the lock on the snapshot; an exception from one listener stops delivery
            // to those after it.
            listener.onRouteCalculationCompleted(skRouteInfo);
        }
    }

    @Override
    public void onRouteCalculationFailed(SKRoutingErrorCode skRoutingErrorCode) {

        // copy listeners
        final List<SKRouteListener> listeners;
        synchronized (this.listeners) {
            // Same snapshot-then-notify pattern as onRouteCalculationCompleted.
            listeners = new ArrayList<>(this.listeners);
        }

        // notify listeners
        for (final SKRouteListener listener : listeners) {
            listener.onRouteCalculationFailed(skRoutingErrorCode);
        }
    }

    @Override
    public void onAllRoutesCompleted() {

        // copy listeners
        final List<SKRouteListener> listeners;
        synchronized (this.listeners) {
            // NavigationSession removes itself during this callback; the snapshot keeps that from
            // disturbing the loop.
            listeners = new ArrayList<>(this.listeners);
        }

        // notify listeners
        for (final SKRouteListener listener : listeners) {
            listener.onAllRoutesCompleted();
        }
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {

        // copy listeners
        final List<SKRouteListener> listeners;
        synchronized (this.listeners) {
            // Same snapshot-then-notify pattern.
            listeners = new ArrayList<>(this.listeners);
        }

        // notify listeners
        for (final SKRouteListener listener : listeners) {
            listener.onServerLikeRouteCalculationCompleted(skRouteJsonAnswer);
        }
    }

    @Override
    public void onOnlineRouteComputationHanging(int status) {

        // copy listeners
        final List<SKRouteListener> listeners;
        synchronized (this.listeners) {
            // Same snapshot-then-notify pattern; status is passed on unchanged.
            listeners = new ArrayList<>(this.listeners);
        }

        // notify listeners
        for (final SKRouteListener listener : listeners) {
            listener.onOnlineRouteComputationHanging(status);
        }
    }
}

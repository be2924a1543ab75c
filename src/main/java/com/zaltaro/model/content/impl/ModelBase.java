package com.zaltaro.model.content.impl;

import android.os.Handler;

import com.zaltaro.model.content.AutoFetchable;
import com.zaltaro.model.operation.Operation;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements some base functionality for content model classes.
 * 
 */
public abstract class ModelBase implements AutoFetchable {

    /**
     * Handler for scheduled tasks
     */
    private Handler _handler;

    /**
     * Runs the scheduled fetch
     */
    private Runnable _fetchRunnable;
    
    /**
     * Stops auto-fetch
     */
    private Runnable _stopAutoFetchRunnable;
    
    /**
     * Date of last fetch
     */
    private Date _fetchTimestamp;

    /**
     * All registered observers
     */
    protected final Map<String, WeakReference<FetchObserver>> _observers = 
            Collections.synchronizedMap(new Hashtable<String, WeakReference<FetchObserver>>());

    /**
     * Flag to determine whether auto-fetch is active
     */
    private boolean _isAutoFetchEnabled;

    /**
     * Interval for each auto-fetch in ms
     */
    private long _autoFetchInterval;
    
    /**
     * Generates string key for observer based on it's class name and hash code, 
     * used for caching fetch observers, stored as weak references
     * 
     * @param observer
     * @return String identifier for fetch observer
     */
    private static String getObserverKey(final FetchObserver observer) {
        // The key combines the class name and the hash code, so adding the same observer twice
        // keeps a single entry. Two distinct observers of the same class with equal hash codes
        // replace each other.
        return observer.getClass().getName()+"@"+Integer.toHexString(observer.hashCode());
    }
    
    /**
     * @return Weak references to all registered observers
     */
    public Collection<WeakReference<FetchObserver>> getObservers() {
        // The returned collection is a live view of the map. Callers iterating it must synchronize
        // on _observers, and the references it holds may already be cleared.
        return _observers.values();
    }

    /**
     * Adds an observer.
     */
    @Override
    public void addObserver(final FetchObserver newObserver) {
        // Only a weak reference is held. An observer that is not referenced anywhere else can be
        // collected, and its entry is dropped during the next notification.
        _observers.put(getObserverKey(newObserver), new WeakReference<FetchObserver>(newObserver));
    }
    
    /**
     * Adds a collection of observers
     * 
     * @param observers
     */
    public void addObservers(final Collection<FetchObserver> observers) {
        for (FetchObserver observer : observers) {
            _observers.put(getObserverKey(observer), new WeakReference<FetchObserver>(observer));
        }
    }

    /**
     * Removes an observer
     * 
     * @param observer
     */
    @Override
    public void removeObserver(final FetchObserver observer) {
        _observers.remove(getObserverKey(observer));
    }
    
    /**
     * Removes all observers, contained in the collection
     * 
     * @param observers
     */
    public void removeObservers(final Collection<FetchObserver> observers) {
        for (FetchObserver observer : observers) {
            _observers.remove(getObserverKey(observer));
        }
    }
    
    /**
     * Removes all observers
     */
    public void removeObservers() {
        _observers.clear();
    }
    
    /**
     * Fetches only if the object isn't fetched yet or is outdated.
     * 
     * @return True if the object is outdated or invalid (hasn't yet been 
     *      fetched) => initiated fetch. False if it's fetched or currently 
     *      being fetched.
     */
    @Override
    public boolean fetchIfNeeded() {
        // A fetch that is already running suppresses a new one even when the data is stale. With
        // the base defaults (isInvalid true, isFetching false) this always fetches.
        boolean needFetch = (!isFetched() || isOutdated()) && !isFetching();
        if (needFetch) {
            fetch();
        }
        return needFetch;
    }
    
    /**
     * Forces fetch.
     * 
     * @see #fetch(boolean)
     */
    @Override
    public void fetch() {
    	fetch(false);
    }

    /**
     * Cancels any scheduled fetch. Subclasses perform the actual fetch.
     * 
     * @see #fetchIfNeeded()
     */
    public void fetch(final boolean fetchMore) {
    	// Clears a pending timed fetch so that an explicit fetch is not followed by a redundant
    	// scheduled one.
    	cancelScheduledFetch();
    }

    /**
     * Invalidates object data
     * 
     * @param removeFetchStamp
     */
    @Override
    public void invalidate(final boolean removeFetchStamp) {
        if (removeFetchStamp) {
            _fetchTimestamp = null;
        }
    }
    
    /**
     * Returns expiration time. This method should be overridden to
     * return appropriate values. 0 means that objects aren't expired.
     * 
     * @return Expiration
     */
    public long getExpirationTime() {
        return 0;
    }

	/**
     * Checks whether the last fetch is older than the expiration time.
     * 
     * @return True if the data has expired or was never fetched
     */
    public boolean isOutdated() {
    	boolean ret = false;
    	long expiration = getExpirationTime();
    	// An expiration of zero or less means the data never becomes outdated, even if it was
    	// never fetched.
    	if (0 < expiration) {
    		Date ts = getFetchTimestamp();
    		ret = (null == ts
    			// eg.: 3:03:05 >= 2:03:05 + 60 sec (1 min) => NOT cached
    			|| (new Date().getTime() >= ts.getTime()+expiration)
    		);
    	}
        return ret;
    }

    /**
     * @return True if the object is not invalid
     */
    public boolean isFetched() {
        return !isInvalid();
    }
    
    /**
     * This method should be overridden to return true if the
     * implementing entity is in invalid state.
     * 
     * @return True if invalid
     */
    public boolean isInvalid() {
    	// The base object always counts as invalid, so isFetched() stays false unless a subclass
    	// overrides this.
    	return true;
    }

    /**
     * Returns last fetch timestamp
     */
    @Override
    public Date getFetchTimestamp() {
        return _fetchTimestamp;
    }

    /**
     * Sets last fetch timestamp
     */
    @Override
    public void setFetchTimestamp(final Date timestamp) {
        _fetchTimestamp = timestamp;
    }
    
    /**
     * This method should be overridden to return true if the
     * implementing entity is currently being fetched.
     * 
     * @return True if a fetch is running
     */
    public boolean isFetching() {
    	return false;
    }
    
    /**
     * Enables or disables auto-fetch
     * 
     * @param isEnabled
     */
    @Override
    public void setIsAutoFetchEnabled(final boolean isEnabled) {
        // Any pending stop request is cancelled on every call, even when the flag does not change.
        // Calling this therefore also cancels an earlier scheduleStopAutoFetch.
        cancelStopAutoFetch();
        if (_isAutoFetchEnabled != isEnabled) {
            _isAutoFetchEnabled = isEnabled;
            // The pending fetch is cancelled before rescheduling, so toggling the flag leaves at
            // most one queued fetch.
            cancelScheduledFetch();
            if (_isAutoFetchEnabled) {
                scheduleAutoFetch();
            }
        }
    }
    
    /**
     * Checks if auto-fetch is enabled.
     * 
     * @return Auto-fetch is enabled
     */
    public boolean isAutoFetchEnabled() {
        return _isAutoFetchEnabled;
    }
    
    /**
     * Returns set interval
     */
    public long getAutoFetchInterval() {
        return _autoFetchInterval;
    }

    /**
     * Sets interval for the next auto-fetch flow
     * 
     * @param interval
     */
    @Override
    public void setAutoFetchInterval(final long interval) {
        if (_autoFetchInterval != interval) {
            _autoFetchInterval = interval;
            cancelScheduledFetch();
            // An interval of zero or less only cancels the pending fetch. Scheduling is still
            // gated by the enabled flag.
            if (0 < interval) {
                scheduleAutoFetch();
            }
        }
    }
    
    /**
     * Schedules the next auto-fetch flow based on current flow delay.
     */
    public void scheduleAutoFetch() {
        if (_isAutoFetchEnabled) {
            scheduleDelayedFetch(_autoFetchInterval);
        }
    }

    /**
     * Schedules the next auto-fetch flow, using given delay.
     * 
     * @param delay
     */
    public void scheduleDelayedFetch(final long delay) {
        if (0 < delay) {
            if (null == _handler) {
                // The Handler is created on first use with the calling thread's Looper. That
                // thread must have a Looper, and all scheduled runnables later run on it.
                _handler = new Handler();
            }
            if (null == _fetchRunnable) {
                _fetchRunnable = new Runnable() {
                    @Override public void run() {
                        fetch();
                    }
                };
            }
            // The same runnable instance is reused, so removeCallbacks removes every pending post
            // of it. Posting again without cancelling first can queue several fetches.
            _handler.postDelayed(_fetchRunnable, delay);
        }
    }
    
    /**
     * Cancels scheduled fetch.
     */
    public void cancelScheduledFetch() {
        if (null != _handler && null != _fetchRunnable) {
            _handler.removeCallbacks(_fetchRunnable);
        }
    }
    
    /**
     * Schedules {@link #setIsAutoFetchEnabled} call with param
     * <code>false</code>
     * 
     * @param delay
     */
    public void scheduleStopAutoFetch(final long delay) {
        if (0 < delay) {
            if (null == _handler) {
                _handler = new Handler();
            }
            if (null == _stopAutoFetchRunnable) {
                _stopAutoFetchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the handler's thread and disables auto-fetch, which also
                        // cancels the pending fetch.
                        setIsAutoFetchEnabled(false);
                    }
                };
            }
            _handler.postDelayed(_stopAutoFetchRunnable, delay);
        }
    }

    /**
     * Cancels scheduled stop auto-fetching
     */
    public void cancelStopAutoFetch() {
        if (null != _handler && null != _stopAutoFetchRunnable) {
            _handler.removeCallbacks(_stopAutoFetchRunnable);
        }
    }

    /**
     * Called when operation starts
     */
    @Override
    public void didStartOperation(final Operation originalOperation) {
    	// Starting an operation cancels any timed fetch so it cannot fire while the operation
    	// runs. Finish, fail and cancel schedule the next one again.
    	cancelScheduledFetch();
        FetchObserver observer;
        // Iterating a synchronizedMap view requires holding the map's lock. Callbacks run while
        // the lock is held, so another thread adding or removing observers waits until all
        // callbacks return. Changing the map from inside a callback on this thread can make the
        // Hashtable iterator throw ConcurrentModificationException.
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    // Each notification is sent only if the matching bit is set in the observer's
                    // event mask: 1 start, 4 finish, 8 fail, 0x10 cancel, 0x20 to 0x100 partial
                    // operations, 0x200 change, 0x400 begin and end updates.
                    if (0L != (observer.getFetchEventMask() & 1L)) {
                        observer.notifyStarted(this, originalOperation);
                    }
                } else {
                    // Observers that have been garbage-collected are removed here through the
                    // iterator. This is the only place stale entries are cleaned up.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Called when operation finishes
     */
    @Override
    public void didFinishOperation(final Operation originalOperation) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 4L)) {
                        observer.notifyFinished(this, originalOperation);
                    }
                } else {
                	iter.remove();
                }
            }
        }
        // The next auto-fetch is queued only when auto-fetch is enabled and the interval is
        // positive.
        scheduleAutoFetch();
    }

    /**
     * Called when operation fails.
     * 
     * @param originalOperation
     * @param error 
     */
    @Override
    public void didFailOperation(final Operation originalOperation, final Throwable error) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 8L)) {
                        observer.notifyFailed(this, originalOperation, error);
                    }
                } else {
                    iter.remove();
                }
            }
        }
        scheduleAutoFetch();
    }

    /**
     * Called when operation was cancelled.
     * 
     * @param originalOperation
     */
    @Override
    public void didCancelOperation(final Operation originalOperation) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x10L)) {
                        observer.notifyCancelled(this, originalOperation);
                    }
                } else {
                    iter.remove();
                }
            }
        }
        scheduleAutoFetch();
    }
    
    /**
     * Called when suboperation starts
     * @param originalOperation
     * @param partialOperation
     */
    @Override
    public void didStartPartialOperation(final Operation originalOperation, final Operation partialOperation) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x20L)) {
                        observer.notifyStarted(this, originalOperation, partialOperation);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Called when suboperation succeeds
     * @param originalOperation
     * @param partialOperation
     */
    @Override
    public void didFinishPartialOperation(final Operation originalOperation, final Operation partialOperation) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x40L)) {
                        observer.notifyFinished(this, originalOperation, partialOperation);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Called when suboperation fails
     * @param originalOperation
     * @param partialOperation
     * @param error 
     */
    @Override
    public void didFailPartialOperation(final Operation originalOperation, final Operation partialOperation, final Throwable error) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x80L)) {
                        observer.notifyFailed(this, originalOperation, partialOperation, error);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Called when suboperation gets cancelled
     * @param originalOperation
     * @param partialOperation
     */
    @Override
    public void didCancelPartialOperation(final Operation originalOperation, final Operation partialOperation) {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x100L)) {
                        observer.notifyCancelled(this, originalOperation, partialOperation);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Called when state changes.
     */
    public void didChange() {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x200L)) {
                        observer.notifyChanged(this);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Called when updates begin.
     */
    public void didBeginUpdates() {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x400L)) {
                        observer.notifyBeginUpdates(this);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Called when updates end.
     */
    public void didEndUpdates() {
        FetchObserver observer;
        synchronized(_observers) {
            Iterator<Map.Entry<String, WeakReference<FetchObserver>>> iter = _observers.entrySet().iterator();
            while (iter.hasNext()) {
                observer = iter.next().getValue().get();
                if (null != observer) {
                    if (0L != (observer.getFetchEventMask() & 0x400L)) {
                        observer.notifyEndUpdates(this);
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }
}

package com.zaltaro.model.content;

import com.zaltaro.model.operation.Operation;

import java.util.Date;

/**
 * An object that fetches its data and reports its operations to observers.
 */
public interface AutoFetchable {
    /**
     * Adds an observer.
     * @param observer the observer
     */
    void addObserver(FetchObserver observer);

    /**
     * Removes an observer.
     * @param observer the observer to remove
     */
    void removeObserver(FetchObserver observer);

    /**
     * Returns a boolean; the contract that decides when a fetch counts as needed lies with the
     * implementation.
     */
    boolean fetchIfNeeded();

    void fetch();

    /**
     * @param enabled whether automatic fetching is enabled
     */
    void setIsAutoFetchEnabled(boolean enabled);

    /**
     * @param fetchTimestamp new fetch date
     */
    void setFetchTimestamp(Date fetchTimestamp);

    /**
     * @return the fetch date
     */
    Date getFetchTimestamp();

    /**
     * @param interval fetch interval
     */
    void setAutoFetchInterval(long interval);

    /**
     * A full invalidation also drops what is kept besides the state: the fetch timestamp, a list's
     * entries or an item's client id.
     */
    void invalidate(boolean full);

    /**
     * The did* callbacks report an operation's lifecycle back to this object so it can notify its
     * observers.
     */
    void didStartOperation(Operation source);

    void didFinishOperation(Operation source);

    void didCancelOperation(Operation source);

    void didFailOperation(Operation source, Throwable error);

    /**
     * The partial variants carry both the parent operation and the child operation that changed
     * state.
     */
    void didStartPartialOperation(Operation source, Operation child);

    void didFinishPartialOperation(Operation source, Operation child);

    void didCancelPartialOperation(Operation source, Operation child);

    void didFailPartialOperation(Operation source, Operation child, Throwable error);

    /**
     * Receives notifications about the operations of an {@link AutoFetchable}.
     */
    interface FetchObserver {
        /**
         * Overloads differ by how much context they carry: none, the operation, the child
         * operation, and optionally the error.
         */
        void notifyBeginUpdates(AutoFetchable fetchable);

        void notifyChanged(AutoFetchable fetchable);

        void notifyEndUpdates(AutoFetchable fetchable);

        void notifyFinished(AutoFetchable fetchable, Operation operation);

        void notifyStarted(AutoFetchable fetchable, Operation operation);

        void notifyFailed(AutoFetchable fetchable, Operation operation, Throwable error);

        void notifyCancelled(AutoFetchable fetchable, Operation operation);

        void notifyFinished(AutoFetchable fetchable, Operation operation, Operation partialOperation);

        void notifyStarted(AutoFetchable fetchable, Operation operation, Operation partialOperation);

        void notifyFailed(AutoFetchable fetchable, Operation operation, Operation partialOperation, Throwable error);

        void notifyCancelled(AutoFetchable fetchable, Operation operation, Operation partialOperation);

        /**
         * Each observer supplies its own event mask: a notification is sent only when its bit is
         * set (1 start, 4 finish, 8 fail, 0x10 cancel, 0x20 to 0x100 partial operations, 0x200
         * change, 0x400 begin and end updates).
         */
        long getFetchEventMask();
    }
}

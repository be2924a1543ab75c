/*
 * Implements every FetchObserver callback as an empty method, so subclasses can extend it and
 * handle only selected events.
 */
package com.zaltaro.model.content;

import com.zaltaro.model.operation.Operation;

public class NoOpFetchObserver implements AutoFetchable.FetchObserver {
    /**
     * Zero has none of the event bits set, so under the FetchObserver mask rule no notification
     * reaches this observer; a subclass that handles, say, finish and fail also returns 4 | 8
     * here.
     */
    @Override
    public long getFetchEventMask() {
        return 0;
    }

    @Override
    public void notifyBeginUpdates(AutoFetchable fetchable) {

    }

    @Override
    public void notifyChanged(AutoFetchable fetchable) {

    }

    @Override
    public void notifyEndUpdates(AutoFetchable fetchable) {

    }

    @Override
    public void notifyFinished(AutoFetchable fetchable, Operation operation) {

    }

    @Override
    public void notifyStarted(AutoFetchable fetchable, Operation operation) {

    }

    @Override
    public void notifyFailed(AutoFetchable fetchable, Operation operation, Throwable error) {

    }

    @Override
    public void notifyCancelled(AutoFetchable fetchable, Operation operation) {

    }

    @Override
    public void notifyFinished(AutoFetchable fetchable, Operation operation, Operation childOperation) {

    }

    @Override
    public void notifyStarted(AutoFetchable fetchable, Operation operation, Operation childOperation) {

    }

    @Override
    public void notifyFailed(AutoFetchable fetchable, Operation operation, Operation childOperation, Throwable error) {

    }

    @Override
    public void notifyCancelled(AutoFetchable fetchable, Operation operation, Operation childOperation) {

    }
}

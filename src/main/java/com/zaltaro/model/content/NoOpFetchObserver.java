package com.zaltaro.model.content;

import com.zaltaro.model.sync.Operation;

/**
 * Base class with empty callbacks so observers override only what they use.
 */
public class NoOpFetchObserver implements AutoFetchable.FetchObserver {
    @Override
    public long getAutoFetchInterval() {
        return 0;
    }

    @Override
    public void notifyFinished(AutoFetchable fetchable) {

    }

    @Override
    public void notifyFailed(AutoFetchable fetchable) {

    }

    @Override
    public void notifyCancelled(AutoFetchable fetchable) {

    }

    @Override
    public void notifyFinished(AutoFetchable fetchable, Operation operation) {

    }

    @Override
    public void notifyFailed(AutoFetchable fetchable, Operation operation) {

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
    public void notifyFailed(AutoFetchable fetchable, Operation operation, Operation childOperation) {

    }

    @Override
    public void notifyFailed(AutoFetchable fetchable, Operation operation, Operation childOperation, Throwable error) {

    }

    @Override
    public void notifyCancelled(AutoFetchable fetchable, Operation operation, Operation childOperation) {

    }
}

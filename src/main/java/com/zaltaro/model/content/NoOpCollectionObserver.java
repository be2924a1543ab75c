/*
 * Gives every CollectionObserver callback an empty body and inherits empty FetchObserver callbacks
 * from its superclass, so a subclass overrides only the callbacks it cares about. Both the item
 * mask and the inherited fetch mask return zero unless overridden.
 */
package com.zaltaro.model.content;

import com.zaltaro.model.operation.Operation;

public class NoOpCollectionObserver extends NoOpFetchObserver implements ModelCollection.CollectionObserver {
    @Override
    public void notifyBeginUpdates(ModelCollection collection, ModelEntity item) {

    }

    @Override
    public void notifyChanged(ModelCollection collection, ModelEntity item) {

    }

    @Override
    public void notifyFinished(ModelCollection collection, ModelEntity item, Operation operation) {

    }

    @Override
    public void notifyFailed(ModelCollection collection, ModelEntity item, Operation operation, Throwable error) {

    }

    @Override
    public void notifyFailed(ModelCollection collection, ModelEntity item, Operation operation, Operation child, Throwable error) {

    }

    @Override
    public void notifyStarted(ModelCollection collection, ModelEntity item, Operation operation) {

    }

    @Override
    public void notifyFinished(ModelCollection collection, ModelEntity item, Operation operation, Operation child) {

    }

    @Override
    public void notifyStarted(ModelCollection collection, ModelEntity item, Operation operation, Operation child) {

    }

    @Override
    public void notifyEndUpdates(ModelCollection collection, ModelEntity item) {

    }

    @Override
    public void notifyCancelled(ModelCollection collection, ModelEntity item, Operation operation) {

    }

    @Override
    public void notifyCancelled(ModelCollection collection, ModelEntity item, Operation operation, Operation child) {

    }

    /**
     * Zero sets no bits in the item event mask, so a subclass that overrides item callbacks to
     * receive them also needs to override this and return the matching bits.
     */
    @Override
    public long getItemEventMask() {
        return 0;
    }
}

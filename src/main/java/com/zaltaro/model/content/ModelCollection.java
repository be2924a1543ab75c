package com.zaltaro.model.content;

import com.zaltaro.model.content.impl.ModelItemImpl;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.operation.FetchOperation;

import java.util.List;

/**
 * A list of {@link ModelEntity} objects that also acts as their container.
 */
public interface ModelCollection extends ModelSource, ModelItemImpl.Container, List<ModelEntity> {

    /**
     * The operation that fetches the list; with fetchMore its items are appended instead of
     * replacing the list's entries.
     */
    ListFetchOperation createSyncer(boolean fetchMore);

    /**
     * The operation that fetches the item, or null when it is not fetched on its own.
     */
    FetchOperation createFetchOperation(ModelEntity entity);

    /**
     * The operation that saves (creates or updates) the item, or null when there is nothing to save.
     */
    SaveOperation createSaveOperation(ModelEntity entity);

    /**
     * The operation that destroys the item, or null when there is nothing to destroy.
     */
    DestroyOperation createDestroyOperation(ModelEntity item);

    /**
     * Receives notifications about operations on the items of a collection.
     */
    interface CollectionObserver {
        void notifyBeginUpdates(ModelCollection collection, ModelEntity item);

        void notifyChanged(ModelCollection collection, ModelEntity item);

        void notifyFinished(ModelCollection collection, ModelEntity item, Operation operation);

        void notifyFailed(ModelCollection collection, ModelEntity item, Operation operation, Throwable error);

        void notifyFailed(ModelCollection collection, ModelEntity item, Operation operation, Operation child,  Throwable error);

        void notifyStarted(ModelCollection collection, ModelEntity item, Operation operation);

        void notifyFinished(ModelCollection collection, ModelEntity item, Operation operation, Operation child);

        void notifyStarted(ModelCollection collection, ModelEntity item, Operation operation, Operation child);

        void notifyEndUpdates(ModelCollection collection, ModelEntity item);

        void notifyCancelled(ModelCollection collection, ModelEntity item, Operation operation);

        void notifyCancelled(ModelCollection collection, ModelEntity item, Operation operation, Operation child);

        /**
         * Event mask for the items' notifications, separate from the collection's own
         * getFetchEventMask.
         */
        long getItemEventMask();
    }
}

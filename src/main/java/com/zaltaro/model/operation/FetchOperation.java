/*
 * Ties a fetch to a single entity target, which getTargetItem hands back cast to ModelEntity.
 */
package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelEntity;

/**
 * Fetches one item. Its type is FETCH.
 */
public abstract class FetchOperation extends Operation {

    protected FetchOperation(final ModelEntity target) {
        super(target, OperationType.FETCH);
    }

    protected ModelEntity getTargetItem() {
        return (ModelEntity) getTarget();
    }
}

package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelEntity;

/**
 * Fetches one item. Its type is FETCH.
 */
public abstract class UpdateOperation extends Operation {

    protected UpdateOperation(final ModelEntity target) {
        super(target, OperationType.FETCH);
    }

    protected ModelEntity getTargetItem() {
        return (ModelEntity) getTarget();
    }
}

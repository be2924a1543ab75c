/*
 * Ties a destroy to a single entity target, which getTargetItem hands back cast to ModelEntity.
 */
package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelEntity;

/**
 * Destroys one item. Its type is DESTROY.
 */
public abstract class DestroyOperation extends Operation {

    protected DestroyOperation(final ModelEntity target) {
        super(target, OperationType.DESTROY);
    }

    protected ModelEntity getTargetItem() {
        return (ModelEntity) getTarget();
    }
}

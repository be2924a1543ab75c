package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelEntity;

/**
 * Saves one item (creates or updates it). Its type is SAVE.
 */
public abstract class DeleteOperation extends Operation {

    protected DeleteOperation(final ModelEntity target) {
        super(target, OperationType.SAVE);
    }

    protected ModelEntity getTargetItem() {
        return (ModelEntity) getTarget();
    }
}

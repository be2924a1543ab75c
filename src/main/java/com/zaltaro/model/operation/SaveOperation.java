package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelEntity;

/**
 * Saves one item (creates or updates it). Its type is SAVE.
 */
public abstract class SaveOperation extends Operation {

    protected SaveOperation(final ModelEntity target) {
        super(target, OperationType.SAVE);
    }

    protected ModelEntity getTargetItem() {
        return (ModelEntity) getTarget();
    }
}

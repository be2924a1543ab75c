package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.UpdateOperation;

/**
 * Request-backed fetch of one item.
 */
public abstract class StateOperation extends UpdateOperation {

    protected StateOperation(final ModelEntity target) {
        super(target);
    }
}

package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.AddOperation;

/**
 * Request-backed destroy of one item.
 */
public abstract class ItemOperation extends AddOperation {

    protected ItemOperation(final ModelEntity target) {
        super(target);
    }
}

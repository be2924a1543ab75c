/*
 * Adds nothing to DestroyOperation; subclasses supply execute, ending it with finish or fail.
 */
package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.DestroyOperation;

/**
 * Request-backed destroy of one item.
 */
public abstract class ItemOperation extends DestroyOperation {

    protected ItemOperation(final ModelEntity target) {
        super(target);
    }
}

/*
 * Adds nothing to FetchOperation; subclasses supply execute, ending it with finish or fail.
 */
package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.FetchOperation;

/**
 * Request-backed fetch of one item.
 */
public abstract class StateOperation extends FetchOperation {

    protected StateOperation(final ModelEntity target) {
        super(target);
    }
}

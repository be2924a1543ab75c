/*
 * Adds nothing to SaveOperation; subclasses supply execute, ending it with finish or fail.
 */
package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.SaveOperation;

/**
 * Request-backed save of one item.
 */
public abstract class RecordOperation extends SaveOperation {

    protected RecordOperation(final ModelEntity target) {
        super(target);
    }
}

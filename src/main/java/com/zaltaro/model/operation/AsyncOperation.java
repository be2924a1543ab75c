package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelSource;

/**
 * An operation whose execute() starts work that ends later with finish() or fail(Throwable).
 */
public abstract class AsyncOperation extends Operation {

    protected AsyncOperation(final ModelSource target, final boolean fetchMore) {
        // fetchMore gives FETCH_MORE; otherwise the type is FETCH.
        super(target, fetchMore ? OperationType.FETCH_MORE : OperationType.FETCH);
    }
}

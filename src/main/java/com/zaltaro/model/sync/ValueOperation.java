/*
 * Passes fetchMore to AsyncOperation, which picks FETCH_MORE or FETCH. Results count as cacheable
 * unless a subclass overrides isCacheable.
 */
package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.operation.AsyncOperation;

/**
 * Request-backed operation whose result is a single value.
 */
public abstract class ValueOperation extends AsyncOperation {

    protected ValueOperation(final ModelSource target, final boolean fetchMore) {
        super(target, fetchMore);
    }

    public boolean isCacheable() {
        return true;
    }
}

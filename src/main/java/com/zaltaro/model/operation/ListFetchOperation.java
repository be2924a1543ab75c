package com.zaltaro.model.operation;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;

import java.util.List;

/**
 * Fetches the items of a collection: FETCH replaces them, FETCH_MORE appends.
 */
public abstract class ListFetchOperation extends Operation {

    /**
     * Null until setItems is first called.
     */
    private List<ModelEntity> items;

    protected ListFetchOperation(final ModelCollection target, final boolean fetchMore) {
        // fetchMore gives FETCH_MORE, which appends, instead of FETCH, which replaces.
        super(target, fetchMore ? OperationType.FETCH_MORE : OperationType.FETCH);
    }

    public List<ModelEntity> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    @SuppressWarnings("unchecked")
    protected void setItems(final List<? extends ModelEntity> items) {
        this.items = (List<ModelEntity>) items;
    }
}

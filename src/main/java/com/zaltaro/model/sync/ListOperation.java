package com.zaltaro.model.sync;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.ListFetchOperation;

import java.util.List;

/**
 * Request-backed list fetch: the received items pass through onItemsReceived, where subclasses
 * may prepare them before they are kept.
 */
public abstract class ListOperation extends ListFetchOperation {

    protected ListOperation(final boolean fetchMore) {
        // Without a target, reports go only to a parent, if one is set.
        super(null, fetchMore);
    }

    protected ListOperation(final ModelCollection target, final boolean fetchMore) {
        super(target, fetchMore);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setItems(final List<? extends ModelEntity> items) {
        // Every setItems call goes through onItemsReceived. An override of that method must call
        // super, or the items are never kept.
        onItemsReceived((List<ModelEntity>) items);
    }

    public void onItemsReceived(final List<ModelEntity> items) {
        super.setItems(items);
    }
}

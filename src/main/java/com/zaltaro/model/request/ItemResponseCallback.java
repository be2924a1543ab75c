package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.sync.ItemOperation;

import d.b_2;
import d.d_2;
import d.m;

/**
 * Same success/error handling as ListResponseCallback, but for a single entity stored with
 * setItem.
 */
public abstract class ItemResponseCallback<T extends ModelEntity> extends ItemOperation implements d_2<T> {

    @Override
    public void a(b_2<T> call, m<T> response) {
        setResponse(response);
        if (response.e()) {
            setItem(response.f());
            complete();
        } else {
            // On a non-success response the operation gets an error and complete() is not called.
            setError(RequestException.fromHttpResponse(response.a().a().a().toString(), response));
        }
    }

    @Override
    public void a(b_2<T> call, Throwable t) {
        // The result is cleared first, so no partial value survives a failure.
        setResult(null);
        setError(RequestException.fromThrowable(t));
    }

    // Construction

    public ItemResponseCallback(T target) {
        super(target);
    }

}

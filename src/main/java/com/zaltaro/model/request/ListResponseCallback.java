package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.sync.ListOperation;

import d.b_2;
import d.d_2;
import d.m;

import java.util.List;

/**
 * Adapts the d_2 callback interface to ListOperation: a successful response fills the items and
 * completes, anything else records an error.
 */
public abstract class ListResponseCallback<T extends ModelEntity> extends ListOperation implements d_2<List<T>> {

    @Override
    public void a(b_2<List<T>> call, m<List<T>> response) {
        setResponse(response);
        if (response.e()) {
            // Raw cast widens List<T> to List<ModelEntity>; it is unchecked but valid because T
            // extends ModelEntity.
            setItems((List<ModelEntity>) (List) response.f());
            complete();
        } else {
            // On a non-success response the operation gets an error and complete() is not called.
            setError(RequestException.fromHttpResponse(response.a().a().a().toString(), response));
        }
    }

    @Override
    public void a(b_2<List<T>> call, Throwable t) {
        // On a transport failure the result is cleared before the error is set.
        setResult(null);
        setError(RequestException.fromThrowable(t));
    }

    // Construction
    public ListResponseCallback(boolean autoClear) {
        super(autoClear);
    }

    public ListResponseCallback(ModelCollection target, boolean autoClear) {
        super(target, autoClear);
    }

}

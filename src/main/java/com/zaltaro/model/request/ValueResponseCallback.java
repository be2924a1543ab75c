package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.sync.ValueOperation;

import d.b_2;
import d.d_2;
import d.m;

/**
 * Like the entity callbacks, but T is unbounded, so any response body type can be stored as the
 * item.
 */
public abstract class ValueResponseCallback<T> extends ValueOperation implements d_2<T> {

    @Override
    public void a(b_2<T> call, m<T> response) {
        setResponse(response);
        if (response.e()) {
            setItem(response.f());
            complete();
        } else {
            // A failed HTTP status records an error and leaves the operation not completed.
            setError(RequestException.fromHttpResponse(response.a().a().a().toString(), response));
        }
    }

    @Override
    public void a(b_2<T> call, Throwable t) {
        // The result is cleared before a transport or unexpected failure is recorded.
        setResult(null);
        setError(RequestException.fromThrowable(t));
    }

    // Construction
    public ValueResponseCallback(ModelSource target, boolean autoClear) {
        super(target, autoClear);
    }

}

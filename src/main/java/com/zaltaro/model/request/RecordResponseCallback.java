package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.sync.RecordOperation;

import d.b_2;
import d.d_2;
import d.m;

/**
 * Feeds a single-entity response into RecordOperation; on success it stores the body and
 * completes, otherwise it records an error.
 */
public abstract class RecordResponseCallback<T extends ModelEntity> extends RecordOperation implements d_2<T> {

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

    public RecordResponseCallback(T target) {
        super(target);
    }

}

package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.sync.ListOperation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

/**
 * Adapts the retrofit Callback interface to ListOperation: a successful response fills the items and
 * completes, anything else records an error.
 */
public abstract class ListResponseCallback<T extends ModelEntity> extends ListOperation implements Callback<List<T>> {

    @Override
    public void onResponse(Call<List<T>> call, Response<List<T>> response) {
        setResponse(response);
        if (response.isSuccessful()) {
            // Raw cast widens List<T> to List<ModelEntity>; it is unchecked but valid because T
            // extends ModelEntity.
            setItems((List<ModelEntity>) (List) response.body());
            finish();
        } else {
            // On a non-success response the operation gets an error and finish() is not called.
            fail(RequestException.fromHttpResponse(response.raw().request().url().toString(), response));
        }
    }

    @Override
    public void onFailure(Call<List<T>> call, Throwable t) {
        // On a transport failure the result is cleared before the error is set.
        setResult(null);
        fail(RequestException.fromThrowable(t));
    }

    // Construction
    public ListResponseCallback(boolean autoClear) {
        super(autoClear);
    }

    public ListResponseCallback(ModelCollection target, boolean autoClear) {
        super(target, autoClear);
    }

}

/*
 * Connects a Retrofit callback to ValueOperation: a successful response's body becomes the result
 * and the operation finishes, while HTTP errors and transport failures end in fail with a
 * RequestException.
 */
package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.sync.ValueOperation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ValueResponseCallback<T> extends ValueOperation implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        setResponse(response);
        if (response.isSuccessful()) {
            // The body may be any type T, not only a ModelEntity, and is passed to setResult as it
            // is.
            setResult(response.body());
            finish();
        } else {
            fail(RequestException.fromHttpResponse(response.raw().request().url().toString(), response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        setResult(null);
        fail(RequestException.fromThrowable(t));
    }

    // Construction
    public ValueResponseCallback(ModelSource target, boolean autoClear) {
        super(target, autoClear);
    }

}

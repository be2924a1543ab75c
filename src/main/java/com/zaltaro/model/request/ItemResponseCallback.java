/*
 * Connects a Retrofit callback to ItemOperation: a successful response stores its body as the
 * result and finishes, and a transport failure sets the result to null and fails with a
 * RequestException.
 */
package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.sync.ItemOperation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ItemResponseCallback<T extends ModelEntity> extends ItemOperation implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // The response is stored before branching, so it is kept on both the success path and the
        // HTTP error path.
        setResponse(response);
        if (response.isSuccessful()) {
            setResult(response.body());
            finish();
        } else {
            // On a non-success response the operation gets an error and finish() is not called.
            fail(RequestException.fromHttpResponse(response.raw().request().url().toString(), response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        setResult(null);
        fail(RequestException.fromThrowable(t));
    }

    // Construction

    public ItemResponseCallback(T target) {
        super(target);
    }

}

/*
 * Connects a Retrofit callback to StateOperation: a successful response's body becomes the result
 * and the operation finishes, while HTTP errors and transport failures end in fail with a
 * RequestException.
 */
package com.zaltaro.model.request;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.sync.StateOperation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class StateResponseCallback<T extends ModelEntity> extends StateOperation
        implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        setResponse(response);
        if (response.isSuccessful()) {
            setResult(response.body());
            finish();
        } else {
            fail(RequestException.fromHttpResponse(response.raw().request().url().toString(), response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // No body exists on a transport failure, so the result is set to null before failing.
        setResult(null);
        fail(RequestException.fromThrowable(t));
    }

    // Construction

    public StateResponseCallback(T target) {
        super(target);
    }

}

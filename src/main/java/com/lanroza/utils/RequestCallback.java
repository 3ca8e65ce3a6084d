package com.lanroza.utils;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;

/**
 * Delivers results to the listener on the main thread.
 */
public class RequestCallback<T> implements Callback {
    private ResultListener<T> listener;
    private Handler handler;

    @Override
    public void onFailure(Call call, IOException e) {
        handler.post(new FailureTask<>(this, listener, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // When isSuccessful() returns true the body is posted as a success. Otherwise the body is
        // closed and a failure carrying the status code is posted.
        if (response.isSuccessful()){
            String responseStr = response.body().string();
            handler.post(new SuccessTask<>(this, listener, responseStr));
        } else {
            response.body().close();
            handler.post(new FailureTask<>(this, listener, new IOException("HTTP " + response.code())));
        }
    }

    public RequestCallback(ResultListener<T> listener) {
        this.listener = listener;
        // Bound to the main looper, whichever thread constructs this callback.
        handler = new Handler(Looper.getMainLooper());
    }
}

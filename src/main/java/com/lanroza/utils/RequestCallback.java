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
        ResultListener<T> item = listener;
        handler.post(new FailureTask<>(this, item, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only when isSuccessful() returns true is anything posted. Otherwise the listener hears
        // nothing.
        if (response.isSuccessful()){
            String responseStr = response.body().string();
            ResultListener<T> item = listener;
            handler.post(new SuccessTask<>(this, item, responseStr));
        }
    }

    public RequestCallback(ResultListener<T> listener) {
        this.listener = listener;
        // Bound to the main looper, whichever thread constructs this callback.
        handler = new Handler(Looper.getMainLooper());
    }
}

package com.lanroza.utils;

import android.os.Handler;
import android.os.Looper;

import f.e_2;
import f.f0;
import f.f_2;

import java.io.IOException;

/**
 * Delivers results to the listener on the main thread.
 */
public class RequestCallback<T> implements f_2 {
    private ResultListener<T> listener;
    private Handler handler;

    @Override
    public void onFailure(e_2 call, IOException e) {
        ResultListener<T> item = listener;
        handler.post(new FailureTask<>(this, item, e));
    }

    @Override
    public void onResponse(e_2 call, f0 response) {
        // Only when n() returns true is anything posted. Otherwise the listener hears nothing.
        if (response.n()){
            String responseStr = response.g().j();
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

/*
 * Wraps an OkHttp Callback so its results reach the main thread: onFailure and onResponse each
 * post a Runnable to a Handler on the main looper, and that Runnable calls the wrapped callback
 * with the same call and result.
 */
package com.lanroza.utils;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class MainThreadCallback implements Callback {
    private Callback delegate;

    private Handler mainHandler;

    public MainThreadCallback(Callback cb){
        this.delegate = cb;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onFailure(call, e);
            }
        });
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The wrapped onResponse runs after this method has returned, so its IOException
                // can only be printed here.
                try {
                    delegate.onResponse(call, response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

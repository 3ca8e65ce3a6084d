/*
 * Runnable that passes a request failure to a ResultListener, giving the error's toString text as
 * the failure value.
 */
package com.lanroza.utils;

class FailureTask<T> implements Runnable {
    final ResultListener<T> callback;
    final Object error;

    FailureTask(RequestCallback requestCallback, ResultListener<T> callback, Object error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (callback != null) {
            // The string is cast to T unchecked, so the listener gets a String whatever T is.
            callback.onReqFailed((T) error.toString());
        }
    }
}

/*
 * Runnable that passes a successful request's result to a ResultListener with an unchecked cast to
 * T.
 */
package com.lanroza.utils;

class SuccessTask<T> implements Runnable {
    final ResultListener<T> callback;
    final Object result;

    SuccessTask(RequestCallback requestCallback, ResultListener<T> callback, Object result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Does nothing when no listener was given.
        if (callback != null) {
            callback.onReqSuccess((T) result);
        }
    }
}

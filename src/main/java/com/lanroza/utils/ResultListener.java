/*
 * Callback for a request's outcome, where success and failure values share type T.
 */
package com.lanroza.utils;

/**
 * 带结果的接口
 */
public interface ResultListener<T> {
    void onReqSuccess(T result);
    void onReqFailed(T params);
}

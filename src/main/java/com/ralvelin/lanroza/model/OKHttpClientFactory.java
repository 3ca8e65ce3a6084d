/*
 * Builds one OkHttpClient lazily and hands the same instance to every later caller. The client
 * carries an interceptor that sets a User-Agent header on each outgoing request from
 * CommonUtils.getEncodedUserAgent, then passes the rebuilt request on down the chain.
 */
package com.ralvelin.lanroza.model;

import cn.zalnera.CommonUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

public class OKHttpClientFactory {
    private static OkHttpClient _sharedClient;

    public static OkHttpClient getAsyncHttpClient()
    {
        if(_sharedClient == null)
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    RealInterceptorChain realChain = (RealInterceptorChain)chain;
                    Request.Builder requestBuilder = realChain.request().newBuilder();
                    // An empty string replaces a null user agent, since OkHttp rejects null header
                    // values.
                    requestBuilder.header("User-Agent", CommonUtils.getEncodedUserAgent() == null ? "" : CommonUtils.getEncodedUserAgent());
                    return realChain.proceed(requestBuilder.build());
                }
            });
            _sharedClient = builder.build();
        }

        return _sharedClient;
    }
}

// Stand-in for liulishuo FileDownloader's FileDownloadUrlConnection: the timeouts and proxy downloads are made with.
package com.liulishuo.filedownloader.connection;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class FileDownloadUrlConnection {

    public static class Configuration {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** milliseconds */
        public Configuration connectTimeout(int timeout) {
            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            return this;
        }

        /** milliseconds */
        public Configuration readTimeout(int timeout) {
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
            return this;
        }

        public Configuration proxy(Proxy proxy) {
            builder.proxy(proxy);
            return this;
        }
    }

    /**
     * Builds an OkHttp client, while FileDownloader's class configures java.net.HttpURLConnection.
     */
    public static class Creator {
        public final OkHttpClient client;

        public Creator(Configuration configuration) {
            client = configuration.builder.build();
        }
    }
}

// Stand-in for liulishuo FileDownloader's DownloadMgrInitialParams: holds the connection settings set at start-up.
package com.liulishuo.filedownloader.services;

import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

import okhttp3.OkHttpClient;

public class DownloadMgrInitialParams {
    private static volatile OkHttpClient client = new OkHttpClient();

    /** The client every download uses. */
    public static OkHttpClient client() {
        return client;
    }

    public static class InitCustomMaker {
        public InitCustomMaker connectionCreator(FileDownloadUrlConnection.Creator creator) {
            client = creator.client;
            return this;
        }
    }
}

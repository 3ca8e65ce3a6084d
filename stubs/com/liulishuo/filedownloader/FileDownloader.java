// Stand-in for liulishuo FileDownloader's FileDownloader: makes download tasks (run over okhttp) and pauses them all.
package com.liulishuo.filedownloader;

import android.app.Application;

import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;

public class FileDownloader {
    private static final FileDownloader INSTANCE = new FileDownloader();

    public static DownloadMgrInitialParams.InitCustomMaker setupOnApplicationOnCreate(Application application) {
        return new DownloadMgrInitialParams.InitCustomMaker();
    }

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    public BaseDownloadTask create(String url) {
        return new DownloadTask(url);
    }

    public void pauseAll() {
        DownloadTask.pauseAll();
    }
}

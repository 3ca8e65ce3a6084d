// Stand-in for liulishuo FileDownloader's FileDownloadQueueSet: starts several tasks with one listener and settings.
package com.liulishuo.filedownloader;

import java.util.ArrayList;
import java.util.List;

public class FileDownloadQueueSet {
    private final FileDownloadListener listener;
    private final List<BaseDownloadTask> tasks = new ArrayList<>();
    private int autoRetryTimes;
    private int callbackProgressMinInterval = DownloadTask.DEFAULT_PROGRESS_INTERVAL;

    public FileDownloadQueueSet(FileDownloadListener listener) {
        this.listener = listener;
    }

    public FileDownloadQueueSet setAutoRetryTimes(int autoRetryTimes) {
        this.autoRetryTimes = autoRetryTimes;
        return this;
    }

    /** Milliseconds between two progress callbacks of a task. */
    public FileDownloadQueueSet setCallbackProgressMinInterval(int minIntervalMillis) {
        callbackProgressMinInterval = minIntervalMillis;
        return this;
    }

    public FileDownloadQueueSet downloadTogether(List<BaseDownloadTask> tasks) {
        this.tasks.clear();
        this.tasks.addAll(tasks);
        return this;
    }

    public void start() {
        for (BaseDownloadTask task : tasks) {
            DownloadTask downloadTask = (DownloadTask) task;
            downloadTask.setListener(listener);
            downloadTask.autoRetryTimes = autoRetryTimes;
            downloadTask.progressInterval = callbackProgressMinInterval;
            downloadTask.start();
        }
    }
}

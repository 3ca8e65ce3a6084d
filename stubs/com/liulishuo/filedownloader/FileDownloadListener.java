// Stand-in for liulishuo FileDownloader's FileDownloadListener: a task's events, each called on the main thread.
package com.liulishuo.filedownloader;

public abstract class FileDownloadListener {

    /** True when the events should no longer be delivered (e.g. the screen is finishing). */
    protected boolean isInvalid() {
        return false;
    }

    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected void started(BaseDownloadTask task) {
    }

    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    }

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
    }

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    /** The same download (URL and path) is already running. */
    protected abstract void warn(BaseDownloadTask task);
}

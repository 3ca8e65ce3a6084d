// Stand-in for liulishuo FileDownloader's BaseDownloadTask: one URL to download to a path.
package com.liulishuo.filedownloader;

public interface BaseDownloadTask {
    /** pathAsDirectory: path is a folder and the file takes the URL's last segment as its name. */
    BaseDownloadTask setPath(String path, boolean pathAsDirectory);

    BaseDownloadTask setListener(FileDownloadListener listener);

    BaseDownloadTask setTag(Object tag);

    Object getTag();

    String getUrl();

    /** Returns the task's id. */
    int start();
}

// Stand-in for liulishuo FileDownloader's DownloadTask: downloads its URL to its path over okhttp, on a worker thread,
// with pending/started/connected/progress/completed (or paused/retry/error/warn) on the main thread.
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask implements BaseDownloadTask {
    static final int DEFAULT_PROGRESS_INTERVAL = 10;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, DownloadTask> RUNNING = new ConcurrentHashMap<>();

    private final String url;
    private String path;
    private FileDownloadListener listener;
    private Object tag;
    int autoRetryTimes;
    int progressInterval = DEFAULT_PROGRESS_INTERVAL;
    private volatile boolean paused;
    private volatile Call call;
    private volatile int soFar;
    private volatile int total;

    DownloadTask(String url) {
        this.url = url;
    }

    @Override
    public BaseDownloadTask setPath(String path, boolean pathAsDirectory) {
        this.path = pathAsDirectory ? new File(path, url.substring(url.lastIndexOf('/') + 1)).getPath() : path;
        return this;
    }

    @Override
    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public BaseDownloadTask setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int start() {
        final String key = url + "\n" + path;
        if (RUNNING.putIfAbsent(key, this) != null) {
            post(new Event() { public void to(FileDownloadListener l) { l.warn(DownloadTask.this); } });
            return key.hashCode();
        }
        paused = false;
        post(new Event() { public void to(FileDownloadListener l) { l.pending(DownloadTask.this, 0, 0); } });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                } finally {
                    RUNNING.remove(key);
                }
            }
        });
        return key.hashCode();
    }

    static void pauseAll() {
        for (DownloadTask task : RUNNING.values()) {
            task.paused = true;
            Call running = task.call;
            if (running != null) {
                running.cancel();
            }
        }
    }

    private void download() {
        post(new Event() { public void to(FileDownloadListener l) { l.started(DownloadTask.this); } });
        final File target = new File(path);
        if (target.exists()) {
            post(new Event() { public void to(FileDownloadListener l) { l.completed(DownloadTask.this); } });
            return;
        }
        for (int attempt = 0; ; attempt++) {
            try {
                fetch(target);
                post(new Event() { public void to(FileDownloadListener l) { l.completed(DownloadTask.this); } });
                return;
            } catch (IOException | RuntimeException e) {
                if (paused) {
                    final int pausedSoFar = soFar;
                    final int pausedTotal = total;
                    post(new Event() { public void to(FileDownloadListener l) { l.paused(DownloadTask.this, pausedSoFar, pausedTotal); } });
                    return;
                }
                if (attempt >= autoRetryTimes) {
                    post(new Event() { public void to(FileDownloadListener l) { l.error(DownloadTask.this, e); } });
                    return;
                }
                final int retrying = attempt + 1;
                final int retrySoFar = soFar;
                post(new Event() { public void to(FileDownloadListener l) { l.retry(DownloadTask.this, e, retrying, retrySoFar); } });
            }
        }
    }

    private void fetch(File target) throws IOException {
        File temp = new File(path + ".temp");
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        // Every attempt, including one after a pause or a retry, starts again from byte zero and
        // overwrites the temp file. FileDownloader instead resumes from the bytes already in the
        // temp file with a range request.
        soFar = 0;
        call = DownloadMgrInitialParams.client().newCall(new Request.Builder().url(url).build());
        if (paused) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            total = (int) response.body().contentLength();
            final String etag = response.header("ETag");
            final int connectedTotal = total;
            // isContinue is always false here because nothing is ever resumed.
            post(new Event() { public void to(FileDownloadListener l) { l.connected(DownloadTask.this, etag, false, 0, connectedTotal); } });
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(temp)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= progressInterval) {
                        lastProgress = now;
                        final int progressSoFar = soFar;
                        final int progressTotal = total;
                        post(new Event() { public void to(FileDownloadListener l) { l.progress(DownloadTask.this, progressSoFar, progressTotal); } });
                    }
                }
            }
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot move " + temp + " to " + target);
        }
    }

    private interface Event {
        void to(FileDownloadListener listener);
    }

    private void post(final Event event) {
        final FileDownloadListener l = listener;
        if (l == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!l.isInvalid()) {
                    event.to(l);
                }
            }
        });
    }
}

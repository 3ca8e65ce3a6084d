/*
 * Downloads a URL to a file on OkHttp's background threads, reporting progress percentages,
 * completion with a caller tag, or errors to a DownloadListener. One lazily created instance
 * shares an OkHttpClient. Each download overwrites the stored call, so cancel affects only the
 * most recently started one. The response body is streamed in 2 KB chunks to a file named by the
 * caller or, when that name is blank, by the URL's last path segment.
 */
package com.lanroza.utils;

import android.support.annotation.NonNull;

import cn.zalnera.AppUtils;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件下载
 */
public class FileDownloader {
    private static FileDownloader instance;

    private final OkHttpClient client;
    private Call call;

    private FileDownloader(){
        client = new OkHttpClient();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static FileDownloader getInstance(){
        if (instance == null){
            instance = new FileDownloader();
        }
        return instance;
    }

    @NonNull
    private String fileNameFromUrl(String url) {
        // Takes everything after the last slash, so a URL ending in /files/a.apk gives a.apk and a
        // URL ending in a slash gives an empty name.
        return url.substring(url.lastIndexOf("/")+1);
    }


    /**
     * mkdirs returns false when the directory already exists. In that case createNewFile is tried,
     * which returns false without throwing for an existing path. The absolute path is returned
     * either way.
     */
    private String createDirectory(String path) throws IOException {
        File pathFile = new File(path);
        if (!pathFile.mkdirs()){
            pathFile.createNewFile();
        }
        return pathFile.getAbsolutePath();
    }


    public void cancel (){
        if (call != null){
            call.cancel();
        }
    }

    public void download(final String url, final String directory, final String fileName, final String tag, final DownloadListener listener) {
        Request.Builder request = new Request.Builder();
        request.url(url);
        Request request1 = request.build();
        // 开始下载
        call = client.newCall(request1);
        // Both callbacks run on OkHttp worker threads, so listener methods are called from there
        // and not from the caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] buf = new byte[2048];
                int len = 0;
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    // The stream is opened before the status check, so the finally block closes it
                    // even when the response is unsuccessful.
                    inputStream = response.body().source().inputStream();
                    if (!response.isSuccessful()){
                        listener.onError();
                        return;
                    }
                    // This runs inside the try block, so an IOException here is reported to the listener.
                    String dir = createDirectory(directory);
                    // contentLength is -1 when the length is unknown, and then no progress is
                    // reported.
                    long total = response.body().contentLength();
                    long curr = 0;
                    File file;
                    // 如果文件名不存在则使用URL解析文件名
                    if (AppUtils.isBlank(fileName)){
                        file = new File(dir, fileNameFromUrl(url));
                    }else{
                        file = new File(dir, fileName);
                    }
                    fos = new FileOutputStream(file);
                    while ((len = inputStream.read(buf)) != -1){
                        fos.write(buf, 0, len);
                        curr += len;
                        if (total > 0){
                            // Percentage of bytes written so far: 512 of 2048 bytes gives 25.
                            int progress = (int) (curr * 1.0f / total * 100);
                            listener.onProgress(progress);
                        }
                    }
                    fos.flush();
                    // Completion is reported before the streams are closed in finally.
                    listener.onComplete(tag);
                }catch (Exception e){
                    listener.onError();
                }finally {
                    // Errors on close are ignored because the listener has already been told the
                    // outcome.
                    if (inputStream != null){
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                    if (fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {}
                    }
                }
            }
        });
    }

    /**
     * Called on OkHttp threads. onProgress receives values from 0 to 100 only when the length is
     * known, and onComplete receives the tag passed to download.
     */
    public interface DownloadListener {
        void onError();
        void onProgress(int progress);
        void onComplete(String tag);
    }
}

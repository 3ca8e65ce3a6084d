package com.lanroza.utils;

import android.support.annotation.NonNull;

import cn.zalnera.AppUtils;
import f.b0;
import f.c0;
import f.e_2;
import f.f0;
import f.f_2;
import f.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件下载
 */
public class FileDownloader {
    /**
     * Lazy singleton. The instance is created on the first getInstance call and then reused.
     */
    private static FileDownloader instance;

    private final z client;
    private e_2 call;

    private FileDownloader(){
        client = new z(new z.a());
    }

    public static FileDownloader getInstance(){
        if (instance == null){
            instance = new FileDownloader();
        }
        return instance;
    }

    @NonNull
    private String fileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/")+1);
    }


    private String createDirectory(String path) throws IOException {
        File pathFile = new File(path);
        if (!pathFile.mkdirs()){
            pathFile.createNewFile();
        }
        return pathFile.getAbsolutePath();
    }


    /**
     * Only the most recent download can be cancelled, because each download call overwrites call.
     */
    public void cancel (){
        if (call != null){
            ((b0) call).a();
        }
    }

    public void download(final String url, final String directory, final String fileName, final String tag, final DownloadListener listener) {
        c0.a request = new c0.a();
        request.b(url);
        c0 request1 = request.a();
        // 开始下载
        call = client.a(request1);
        ((b0) call).a(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(e_2 call, f0 response) throws IOException {
                byte[] buf = new byte[2048];
                int len = 0;
                // This runs before the try block, so an IOException here leaves onResponse without
                // notifying the listener.
                String dir = createDirectory(directory);
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    inputStream = response.g().i().f();
                    long total = response.g().g();
                    long curr = 0;
                    File file;
                    // 如果文件名不存在则使用URL解析文件名
                    if (AppUtils.isBlank(fileName)){
                        file = new File(dir, fileNameFromUrl(url));
                    }else{
                        file = new File(dir, fileName);
                    }
                    // FileOutputStream replaces any existing file with the same name.
                    fos = new FileOutputStream(file);
                    while ((len = inputStream.read(buf)) != -1){
                        fos.write(buf, 0, len);
                        curr += len;
                        // Reported once per chunk of up to 2048 bytes, so values can repeat. For
                        // example, 1024 of 4096 bytes gives 25.
                        int progress = (int) (curr * 1.0f / total * 100);
                        listener.onProgress(progress);
                    }
                    fos.flush();
                    // tag is passed through unchanged so callers can tell their downloads apart.
                    listener.onComplete(tag);
                }catch (Exception e){
                    listener.onError();
                }finally {
                    // Close failures are ignored so the second stream is still closed.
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

    public interface DownloadListener {
        void onError();
        void onProgress(int progress);
        void onComplete(String tag);
    }
}

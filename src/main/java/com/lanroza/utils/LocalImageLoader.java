/*
 * Decodes image files scaled down to a requested size and keeps one shared loader with a fixed
 * worker pool, a task list and a Handler on its own looper thread. nextTask hands out tasks from
 * the front or back of the list by queue order. The looper thread's handler passes each task to
 * the executor and then takes a permit from threadPermits. initSemaphore is held by the looper
 * thread while it creates workerHandler.
 */
package com.lanroza.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class LocalImageLoader {
    private static LocalImageLoader instance;
    private LinkedList<Runnable> tasks;
    private Thread loaderThread; // 单条子线程，添加Looper用于接收消息
    Handler workerHandler;
    ExecutorService executor;
    private QueueOrder order = QueueOrder.LIFO;
    volatile Semaphore initSemaphore =  new Semaphore(1); // 信号量用于处理异步添加消息的情况
    /**
     * Holds one permit per pool thread, and the handler takes one after each dispatch.
     */
    volatile Semaphore threadPermits;
    public enum QueueOrder {
        FIFO,
        LIFO
    }


    public Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image bounds, so the sample size is chosen before any
        // pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        // Scales only when both sides exceed the request: 4000×3000 requested at 1000×1000 gives
        // max(4, 3) = 4.
        if (width > reqWidth && height > reqHeight){
            sampleSize = Math.max(Math.round(width * 1.0f / reqWidth), Math.round(height * 1.0f / reqHeight));
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }


    /**
     * On the first call, creates a loader with one worker thread and LIFO order.
     */
    public static LocalImageLoader getInstance(){
        if (instance == null){
            synchronized(LocalImageLoader.class){
                if (instance == null){
                    instance = new LocalImageLoader(1, QueueOrder.LIFO);
                }
            }
        }
        return instance;
    }


    private LocalImageLoader(int threadCount, QueueOrder order){
        loaderThread = new LooperThread(this);
        loaderThread.start();
        // An eighth of the heap limit becomes the cache's byte budget.
        int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
        new BitmapCache(this, maxMemory);
        executor = Executors.newFixedThreadPool(threadCount);
        threadPermits = new Semaphore(threadCount);
        tasks = new LinkedList<>();
        this.order = order == null ? QueueOrder.LIFO : order;
    }

    /**
     * Synchronized so tasks are removed one at a time. LIFO takes the newest task, and an empty
     * list throws NoSuchElementException.
     */
    final synchronized Runnable nextTask(){
        if (order == QueueOrder.FIFO){
            return tasks.removeFirst();
        } else if (order == QueueOrder.LIFO){
            return tasks.removeLast();
        }

        return null;
    }




}

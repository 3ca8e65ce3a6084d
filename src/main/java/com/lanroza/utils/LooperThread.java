/*
 * Looper thread that installs the loader's workerHandler, which hands the next queued task to the
 * executor for each message.
 */
package com.lanroza.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LooperThread extends Thread {

    @Override
    public void run() {
        try {
            // The init permit is held until workerHandler has been assigned.
            loader.initSemaphore.acquire();
        } catch (InterruptedException e){}
        Looper.prepare();
        loader.workerHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                loader.executor.execute(loader.nextTask());
                try {
                    // Blocks the looper thread while all pool permits are taken, which pauses
                    // message handling.
                    loader.threadPermits.acquire();
                } catch (InterruptedException e){ }
            }
        };
        loader.initSemaphore.release();
        Looper.loop();
    }

    final LocalImageLoader loader;

    LooperThread(LocalImageLoader loader){
        this.loader = loader;
    }
}

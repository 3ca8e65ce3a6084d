package com.lanroza.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's background service; once created it is handed to PlayServiceManager.
 */
public class PlayService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        PlayServiceManager.setPlayService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.lanroza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every received intent to its listener without filtering of its own. Filtering is left to
 * the IntentFilter used at registration and to the listener. When the listener is null, intents
 * are dropped.
 */
public class WytBroadcastReceiver extends BroadcastReceiver {

    public interface SessionRestartListener {
        void onSessionRestart(Context context, Intent intent);
    }

    public interface ReceiverCallback extends SessionRestartListener {
    }

    private SessionRestartListener listener;

    public WytBroadcastReceiver(SessionRestartListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onSessionRestart(context, intent);
        }
    }

}

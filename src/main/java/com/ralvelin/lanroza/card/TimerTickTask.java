/*
 * Timer task that adds one second to owner.playPosition per run and passes the total in
 * milliseconds to owner.timeHandler. The handler then updates the display on the handler's own
 * thread instead of the timer thread.
 */
package com.ralvelin.lanroza.card;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

// 以1000毫秒为单位累加播放时间，并通知handler刷新显示的定时器任务
class TimerTickTask extends TimerTask {
    final CardAdapter owner;

    TimerTickTask(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public void run() {
        // The fixed 1000 ms step matches real time only if the task is scheduled once per second.
        owner.playPosition += 1000L;
        Message msg = new Message();
        // what = 1 lets timeHandler tell this tick apart from other messages, and the total is
        // under the "time" key.
        msg.what = 1;
        Bundle data = new Bundle();
        data.putLong("time", owner.playPosition);
        msg.setData(data);
        owner.timeHandler.sendMessage(msg);
    }
}

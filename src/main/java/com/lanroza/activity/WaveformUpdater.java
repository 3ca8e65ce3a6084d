package com.lanroza.activity;

import com.ralvelin.lanroza.views.AudioWaveView;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Redraws the waveform of the loaded voice item from its JSON on every tick. Returning early also
 * skips the repost, so the loop ends once the player is null or not set to play.
 */
class WaveformUpdater implements Runnable {

    final WaveformSession session;

    WaveformUpdater(WaveformSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.panel.loader.activity.player == null || !session.panel.loader.activity.player.getPlayWhenReady()) {
            return;
        }
        session.panel.loader.typeToken = new WaveformTypeToken(session).getType();
        // The JSON is parsed again on each tick. It must hold a "left" list and a "duration"
        // value.
        session.panel.loader.waveformData = (Map) new Gson().fromJson(session.panel.loader.voiceItem.waveform, session.panel.loader.typeToken);
        session.panel.loader.panel.container.removeAllViews();

        AudioWaveView waveView = new AudioWaveView(session.panel.loader.context);
        session.panel.loader.leftChannel = (List) session.panel.loader.waveformData.get("left");
        // Progress is the position in milliseconds over the duration times 1000. For example,
        // 15000 ms into a duration of 30 gives 0.5.
        waveView.addData(session.panel.loader.leftChannel, session.panel.loader.activity.player.getCurrentPosition() / (Float.valueOf(session.panel.loader.waveformData.get("duration").toString()) * 1000));

        session.panel.loader.panel.container.addView(waveView);

        // redraw the waveform every 10 ms while playing
        session.panel.loader.activity.handler.postDelayed(this, 10);
    }

}

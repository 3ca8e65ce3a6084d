package com.lanroza.activity;

/**
 * One playing of the panel's voice card: the course screen's player plays the card audio and
 * WaveformUpdater redraws the waveform as it goes.
 */
class WaveformSession {

    final WaveformPanel panel;

    WaveformSession(WaveformPanel panel) {
        this.panel = panel;
    }

    void start() {
        panel.loader.activity.playUri(panel.loader.voiceItem.audio);
        if (!cn.zalnera.AppUtils.isBlank(panel.loader.voiceItem.waveform)) {
            panel.loader.activity.handler.post(new WaveformUpdater(this));
        }
    }
}

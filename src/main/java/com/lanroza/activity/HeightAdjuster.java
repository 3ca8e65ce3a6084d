package com.lanroza.activity;

/**
 * Fixes the text view to exactly lineCount × lineHeight, for example 3 lines of 40 px give 120 px.
 * getLineCount is 0 until layout has run.
 */
class HeightAdjuster implements Runnable {

    final WaveformPanel panel;

    HeightAdjuster(WaveformPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        int _cnt = panel.holder.textView.getLineCount();
        int _h = panel.holder.textView.getLineHeight();
        panel.holder.textView.setHeight(_cnt * _h);
    }

}

/*
 * Shows one voice card on the course screen: Loader posts a "card_detail" request for a card id,
 * parses the JSON reply into a UserVoiceCard, then fills the text view, clears the waveform
 * container and, when the card has a waveform, draws its "left" values in a new AudioWaveView.
 * Panel and Loader share the card through loader.voiceItem, which onClick reads to decide whether
 * a tap starts a WaveformSession. Nothing is shown until load has been called and a good reply has
 * arrived; failed or unusable replies leave the panel as it was.
 */
package com.lanroza.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.ralvelin.lanroza.views.AudioWaveView;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppUtils;

/**
 * The voice-card view of the course screen: the card's text above its waveform. Tapping it plays
 * the card (a WaveformSession) with the screen's player.
 */
class WaveformPanel implements View.OnClickListener {

    final View root;
    final Holder holder;
    final ViewGroup container;
    final Loader loader;

    WaveformPanel(CourseDetailActivity activity, View root) {
        this.root = root;
        this.holder = new Holder((TextView) root.findViewById(R.id.voice_card_text));
        this.container = (ViewGroup) root.findViewById(R.id.wave_container);
        this.loader = new Loader(activity);
        root.setOnClickListener(this);
    }

    void hide() {
        root.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Taps before a card has loaded, or on a card with blank audio, do nothing.
        if (loader.voiceItem != null && !AppUtils.isBlank(loader.voiceItem.audio)) {
            new WaveformSession(this).start();
        }
    }

    static final class Holder {
        final TextView textView;

        Holder(TextView textView) {
            this.textView = textView;
        }
    }

    /**
     * Loads a card ("card_detail") and draws it; the waveform JSON is {"left": [0..1, ...],
     * "duration": seconds}.
     */
    final class Loader implements ResultListener {
        final CourseDetailActivity activity;
        final Context context;
        final WaveformPanel panel = WaveformPanel.this;
        Type typeToken;
        Map<String, Object> waveformData;
        UserVoiceCard voiceItem;
        List<Double> leftChannel;

        Loader(CourseDetailActivity activity) {
            this.activity = activity;
            this.context = activity;
        }

        void load(String cardId) {
            activity.postForm("card_detail", activity.userForm().add("card_id", cardId).build(), this);
        }

        @Override
        public void onReqSuccess(Object result) {
            String json = (String) result;
            // A blank reply is ignored, keeping any card already shown.
            if (AppUtils.isBlank(json)) {
                return;
            }
            try {
                JSONResult<UserVoiceCard> jsonResult = new Gson().fromJson(json,
                        new TypeToken<JSONResult<UserVoiceCard>>() {}.getType());
                // Only code 0 with data replaces voiceItem, so an error reply keeps the previous
                // card and its click behaviour.
                if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                    voiceItem = jsonResult.data;
                    show();
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object msg) {
        }

        @SuppressWarnings("unchecked")
        private void show() {
            root.setVisibility(View.VISIBLE);
            holder.textView.setText(voiceItem.content);
            // Posted rather than run at once, so it runs later on the UI thread after setText has
            // taken effect.
            holder.textView.post(new HeightAdjuster(panel));
            // Cleared before the blank-waveform return, so a card without a waveform shows no
            // stale wave from an earlier card.
            container.removeAllViews();
            if (AppUtils.isBlank(voiceItem.waveform)) {
                return;
            }
            // The session here only feeds the token's constructor; it is never started.
            typeToken = new WaveformTypeToken(new WaveformSession(panel)).getType();
            waveformData = (Map) new Gson().fromJson(voiceItem.waveform, typeToken);
            leftChannel = (List) waveformData.get("left");
            AudioWaveView waveView = new AudioWaveView(context);
            // Nothing played yet.
            waveView.addData(leftChannel, 0);
            container.addView(waveView);
        }
    }
}

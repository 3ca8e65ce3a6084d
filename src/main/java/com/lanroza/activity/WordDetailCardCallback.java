/*
 * Parses a list of user voice cards. When the reply has code 0 and at least one card, it shows the
 * footer with the first card's source, content and nickname as styled text, and stores that card's
 * audio in playButton's tag. Empty lists, nonzero codes and blank or malformed replies leave the
 * footer as it was.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import cn.zalnera.SpannableBuilder;
import cn.zalnera.AppUtils;

class WordDetailCardCallback implements ResultListener {
    final WordDetailActivity activity;

    WordDetailCardCallback(WordDetailActivity wordDetailActivity) {
        this.activity = wordDetailActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            try {
                // UserVoiceCardListType supplies the generic list type, so result.data holds
                // UserVoiceCard objects rather than maps.
                JSONResult<List<UserVoiceCard>> result = (JSONResult) new Gson().fromJson(str, new UserVoiceCardListType(this).getType());
                if (result != null && result.code == 0 && result.data != null) {
                    this.activity.voiceCards = result.data;
                    // The size check keeps an empty list from reaching get(0). The null test
                    // repeats the one above.
                    if (this.activity.voiceCards != null && this.activity.voiceCards.size() > 0) {
                        this.activity.footerLayout.setVisibility(View.VISIBLE);
                        UserVoiceCard userVoiceCard = this.activity.voiceCards.get(0);
                        // source, content and nickname as styled lines
                        this.activity.styledText = new SpannableBuilder();
                        // A blank source adds no line, so the text starts with the content.
                        if (!AppUtils.isBlank(userVoiceCard.source)) {
                            // The source is 12 dp and highlight_blue, while the content and
                            // nickname below are 11 dp and grey. Each size is converted to pixels.
                            this.activity.styledText.append(userVoiceCard.source, new AbsoluteSizeSpan(AppUtils.dpToPx(this.activity, 12.0f)), new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.highlight_blue)));
                            this.activity.styledText.appendText("\n");
                        }
                        this.activity.styledText.append(userVoiceCard.content, new AbsoluteSizeSpan(AppUtils.dpToPx(this.activity, 11.0f)), new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.text_grey)));
                        this.activity.styledText.appendText("\n");
                        this.activity.styledText.append(userVoiceCard.nickname, new AbsoluteSizeSpan(AppUtils.dpToPx(this.activity, 11.0f)), new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.text_grey)));
                        this.activity.footerText.setText(this.activity.styledText);
                        // Stored as the view tag, where code holding playButton can read it back.
                        this.activity.playButton.setTag(userVoiceCard.audio);
                    }
                }
            } catch (JsonParseException e) {
                // A malformed reply is only logged, and the earlier voiceCards stay in place.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String str = (String) obj;
    }
}

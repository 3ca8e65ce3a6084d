/*
 * Handles the translation-submit reply on the voice wall, where the popup's state lives in a
 * VoiceWallState holder. On a parsed code-0 reply with data, it finds the card in the activity's
 * cards whose card_id matches holder.cardId, updates the translation count label and shows a
 * success sneaker; null data shows a failure sneaker. After that the input is cleared, focus is
 * dropped and the header view's click handler is fired.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import java.lang.reflect.Type;
import java.util.Map;

class VoiceWallTransCallback implements ResultListener {
    final VoiceWallActivity.VoiceWallState holder;

    VoiceWallTransCallback(VoiceWallActivity.VoiceWallState holder) {
        this.holder = holder;
    }

    @Override
    public void onReqSuccess(Object result) {
        String data = (String) result;

        try {
            Type type = new ObjectMapResultToken(this).getType();
            Gson gson = new Gson();
            JSONResult<Map<String, Object>> jsonResult = gson.fromJson(data, type);

            if (jsonResult != null) {
                if (jsonResult.code == 0) {
                    if (jsonResult.data != null) {
                        // The loop stops at the first matching card. If no card matches, the label
                        // stays as it was but the success sneaker still shows.
                        if (holder.activity.cards != null) {
                            for (int i = 0; i < holder.activity.cards.size(); i++) {
                                UserVoiceCard card = holder.activity.cards.get(i);
                                if (card.card_id.equals(holder.cardId)) {
                                    // 翻译数 +1
                                    if (!AppUtils.isBlank(card.trans_count)) {
                                        // The blank check reads the matched card from the list,
                                        // while the shown number is holder.card.trans_count plus
                                        // one, so "4" shows 5.
                                        holder.translateHeaderView.setText(String.format(holder.activity.getString(R.string.trans_count_label), String.valueOf(Integer.parseInt(holder.card.trans_count) + 1)));
                                    }
                                    break;
                                }
                            }
                        }
                        CommonUtils.showSneaker(holder.activity, holder.activity.getString(R.string.submit_trans_success), R.color.color_green);
                    } else {
                        CommonUtils.showSneaker(holder.activity, holder.activity.getString(R.string.submit_trans_failed), R.color.color_green);
                    }
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        // Runs for each successful reply whether it parsed or not, so the input is empty for the
        // next translation.
        holder.translationInput.setText("");
        holder.translationInput.clearFocus();
        holder.translateHeaderView.performClick();
    }

    @Override
    public void onReqFailed(Object failMsg) {
        String msg = (String) failMsg;
    }
}

/*
 * Handles the server reply after a translation is posted. The reply is parsed as
 * JSONResult<Map<String, Object>>. With code 0 and data, it bumps the matching card's count label
 * and shows a success message; with code 0 and no data, it shows a failure message. Afterwards it
 * always clears the input, drops focus and clicks the count view, even when parsing failed.
 */
package com.ralvelin.lanroza.card;

import android.app.Activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.shadow.lib.R;

import java.lang.reflect.Type;
import java.util.Map;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

// Listener，发表翻译后，更新界面，清除输入框，关闭输入面板
class SubmitCallback implements ResultListener {
    final CardAdapter owner;

    SubmitCallback(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public void onReqSuccess(Object result) {
        // The success result is handled as the raw JSON string.
        String value = (String)result;
        try {
            Type transType = new MapResultToken(this).getType();
            Gson gson = new Gson();
            JSONResult<Map<String, Object>> ret = gson.fromJson(value, transType);
            // A null result or a non-zero code shows no message at all.
            if (ret != null && ret.code == 0) {
                if (ret.data != null) {
                    if (owner.cards != null) {
                        for (int i = 0; i < owner.cards.size(); i ++) {
                            UserVoiceCard card = owner.cards.get(i);
                            // Only the first card matching cardId is checked. The label shows
                            // its count plus one, so "4" becomes 5.
                            if (card.card_id.equals(owner.cardId)) {
                                if (!AppUtils.isBlank(card.trans_count)) {
                                    owner.transCountView.
                                        setText(String.format(owner.context.getString(R.string.trans_count_),
                                                              (Integer.parseInt(card.trans_count) + 1) + ""));
                                }
                                break;
                            }
                        }
                    }
                    CommonUtils.showSneaker((Activity)owner.context, owner.context.getString(R.string.translation_submitted), R.color.mainColor);
                } else {
                    CommonUtils.showSneaker((Activity)owner.context, owner.context.getString(R.string.translation_submit_failed), R.color.mainColor);
                }
            }
        } catch (JsonParseException ex) {
            // Only Gson parse errors are caught, and the cleanup below still runs after one.
            ex.printStackTrace();
        }
        owner.translationInput.setText("");
        owner.translationInput.clearFocus();
        // This fires transCountView's click handler as if the user had tapped it.
        owner.transCountView.performClick();
    }

    @Override
    public void onReqFailed(Object content) {
        String  error = (String)content;
    }
}

/*
 * Handles the reply to a translation submitted on the voice card screen. A parsed code-0 reply
 * shows a success sneaker when data is present, in which case the displayed translation count goes
 * up by one, and a failure sneaker when data is null.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import java.lang.reflect.Type;
import java.util.Map;

class VoiceCardTransCallback implements ResultListener {
    final VoiceCardDetailActivity activity;

    VoiceCardTransCallback(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        // No blank check comes before parsing here; Gson returns null for an empty string, and the
        // null check below handles that.
        String data = (String) result;

        try {
            Type type = new MapToken(this).getType();
            Gson gson = new Gson();
            JSONResult<Map<String, String>> jsonResult = gson.fromJson(data, type);

            if (jsonResult != null) {
                if (jsonResult.code == 0) {
                    if (jsonResult.data != null) {
                        // 翻译数 +1
                        if (!AppUtils.isBlank(activity.card.trans_count)) {
                            // The new count comes from card.trans_count, not from the label. A
                            // trans_count of "12" shows 13, and a second submission still shows 13
                            // unless trans_count itself changes.
                            activity.allTransView.setText(String.format(activity.getString(R.string.trans_count_label), String.valueOf(Integer.parseInt(activity.card.trans_count) + 1)));
                        }
                        CommonUtils.showSneaker(activity, activity.getString(R.string.submit_trans_success), R.color.color_green);
                    } else {
                        // A code-0 reply with null data counts as a failed submission.
                        CommonUtils.showSneaker(activity, activity.getString(R.string.submit_trans_failed), R.color.color_green);
                    }
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        // Runs for every successful reply, parsed or not. It clears the input, drops focus and
        // fires the count label's click handler.
        activity.translationInput.setText("");
        activity.translationInput.clearFocus();
        activity.allTransView.performClick();
    }

    @Override
    public void onReqFailed(Object failMsg) {
        String msg = (String) failMsg;
    }
}

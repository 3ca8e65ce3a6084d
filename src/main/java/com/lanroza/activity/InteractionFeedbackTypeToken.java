/*
 * Gives Gson the raw JSONResult type; the constructor ignores its argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class InteractionFeedbackTypeToken extends TypeToken<JSONResult> {
        InteractionFeedbackTypeToken(InteractionActivity.OptionClickListener.ResultTask holder) {
        }
}

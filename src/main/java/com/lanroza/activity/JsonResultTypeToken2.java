package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

/**
 * Gives Gson the raw JSONResult type with no type argument for data.
 */
class JsonResultTypeToken2 extends TypeToken<JSONResult> {
        JsonResultTypeToken2(InteractionActivity.OptionClickListener.ResultTask holder) {
        }
}

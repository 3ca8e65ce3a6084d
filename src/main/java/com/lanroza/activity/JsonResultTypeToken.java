package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

/**
 * Raw JSONResult, so no type argument is given for its data.
 */
class JsonResultTypeToken extends TypeToken<JSONResult> {
    JsonResultTypeToken(WordDetailActivity.ResultCallback callback) {
    }
}

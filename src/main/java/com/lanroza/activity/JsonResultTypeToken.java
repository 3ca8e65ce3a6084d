/*
 * Gson type token for a raw JSONResult, with no type argument for its data.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

class JsonResultTypeToken extends TypeToken<JSONResult> {
    JsonResultTypeToken(ResultListener callback) {
    }
}

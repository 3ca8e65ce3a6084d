/*
 * Gson type token for a JSONResult left without a type argument, so its data stays untyped.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

class WordDetailTypeToken extends TypeToken<JSONResult> {
    WordDetailTypeToken(ResultListener callback) {
    }
}

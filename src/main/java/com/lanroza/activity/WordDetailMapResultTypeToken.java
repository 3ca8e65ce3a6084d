/*
 * Carries JSONResult<Map<String, String>> for Gson parsing. The constructor does nothing with its
 * listener.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

import java.util.Map;

class WordDetailMapResultTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
    WordDetailMapResultTypeToken(ResultListener callback) {
    }
}

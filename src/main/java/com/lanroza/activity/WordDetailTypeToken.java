package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

/**
 * Raw result type for the action callback's response.
 */
class WordDetailTypeToken extends TypeToken<JSONResult> {
    WordDetailTypeToken(WordDetailActivity.ActionListener.ActionCallback callback) {
    }
}

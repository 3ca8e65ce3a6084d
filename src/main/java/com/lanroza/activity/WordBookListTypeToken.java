/*
 * Gives Gson the type JSONResult<List<WordBook>> at runtime. The callback parameter is not kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.WordBook;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class WordBookListTypeToken extends TypeToken<JSONResult<List<WordBook>>> {
    WordBookListTypeToken(MainActivity.WordBookCallback callback) {
    }
}

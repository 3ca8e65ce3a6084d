/*
 * Gson type token for JSONResult<List<Languages>>, so Gson can build a typed list of languages.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Languages;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class LanguagesListTypeToken extends TypeToken<JSONResult<List<Languages>>> {
    LanguagesListTypeToken(CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback callback) {
    }
}

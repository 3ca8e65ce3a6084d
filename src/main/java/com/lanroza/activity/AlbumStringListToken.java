/*
 * Gson type token describing JSONResult<List<String>>, so the parsed data keeps its String
 * elements.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class AlbumStringListToken extends TypeToken<JSONResult<List<String>>> {

    AlbumStringListToken(AlbumActivity.StringListCallback stringListCallback) {
        super();
    }

}

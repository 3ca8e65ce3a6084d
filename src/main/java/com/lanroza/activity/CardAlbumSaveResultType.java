/*
 * Gson type token describing JSONResult<Map<String, String>>, so a save response parses with its
 * generic data type kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class CardAlbumSaveResultType extends TypeToken<JSONResult<Map<String, String>>> {
    CardAlbumSaveResultType(CardAlbumActivity.SaveCallback callback) {

    }
}

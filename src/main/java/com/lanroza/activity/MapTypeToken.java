/*
 * Gson type token for JSONResult<Map<String, Object>> results on the main screen.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class MapTypeToken extends TypeToken<JSONResult<Map<String, Object>>> {
    MapTypeToken(MainActivity.MapResultCallback callback) {
    }
}

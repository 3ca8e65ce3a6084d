/*
 * Supplies JSONResult<Map<String, Object>> to Gson, so data values may come back as strings,
 * Doubles for numbers, or nested maps.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ObjectMapResultToken extends TypeToken<JSONResult<Map<String, Object>>> {
    ObjectMapResultToken(VoiceWallTransCallback callback) {
    }
}

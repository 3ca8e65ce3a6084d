/*
 * Gson type token for JSONResult<Map<String, Object>> results on the voice card detail screen.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class VoiceCardDetailMapTypeToken extends TypeToken<JSONResult<Map<String, Object>>> {
    VoiceCardDetailMapTypeToken(VoiceCardDetailActivity.MapResultCallback callback) {
    }
}

/*
 * Type token for a JSONResult whose data is a Map<String, Object>, built for
 * VoiceCardTransCallback.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class MapToken extends TypeToken<JSONResult<Map<String, Object>>> {

    MapToken(VoiceCardTransCallback voiceCardTransCallback) {
        super();
    }

}

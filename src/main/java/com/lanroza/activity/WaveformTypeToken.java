package com.lanroza.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The subclass keeps Map<String, Object> available at runtime so Gson can build the generic map.
 */
class WaveformTypeToken extends TypeToken<Map<String, Object>> {

    WaveformTypeToken(WaveformSession session) {}

}

package com.lanroza.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson type for Map<String, Object>. The activity argument is ignored.
 */
class MapTypeToken2 extends TypeToken<Map<String, Object>> {

    MapTypeToken2(VoiceCardDetailActivity activity) {

    }
}

/*
 * Supplies the Gson runtime type Map<String, Object>. The constructor ignores its activity
 * argument.
 */
package com.lanroza.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class VoiceCardWaveformTypeToken extends TypeToken<Map<String, Object>> {

    VoiceCardWaveformTypeToken(VoiceCardDetailActivity activity) {

    }
}

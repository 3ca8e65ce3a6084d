/*
 * Describes a plain Map<String, String> for Gson. The callback passed in is unused.
 */
package com.lanroza.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class VoiceCardTokenMapTypeToken extends TypeToken<Map<String, String>> {
    VoiceCardTokenMapTypeToken(VoiceCardTokenCallback voiceCardTokenCallback) {
    }
}

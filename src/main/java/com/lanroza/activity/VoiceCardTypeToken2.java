package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.VoiceCard;
import com.google.gson.reflect.TypeToken;

/**
 * Token subclass that lets Gson see the generic JSONResult<VoiceCard> type.
 */
class VoiceCardTypeToken2 extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardTypeToken2(VoiceCardActivity.VoiceCardCallback callback) {
    }
}

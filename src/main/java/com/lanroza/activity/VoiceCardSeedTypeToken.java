/*
 * Gives Gson the type JSONResult<VoiceCard>, a single card rather than a list. The callback is
 * ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.VoiceCard;
import com.google.gson.reflect.TypeToken;

class VoiceCardSeedTypeToken extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardSeedTypeToken(VoiceCardActivity.VoiceCardCallback callback) {
    }
}

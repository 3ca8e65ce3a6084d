/*
 * Gson type token for JSONResult<VoiceCard>, so a voice card response's data parses into a
 * VoiceCard object.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.VoiceCard;
import com.google.gson.reflect.TypeToken;

class VoiceCardResultType extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardResultType(VoiceCardActivity.VoiceCardCallback callback) {

    }
}

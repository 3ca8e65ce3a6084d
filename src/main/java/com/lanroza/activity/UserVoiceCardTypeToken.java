/*
 * Gson type token for JSONResult<UserVoiceCard>, used to parse the voice card load response.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

class UserVoiceCardTypeToken extends TypeToken<JSONResult<UserVoiceCard>> {
    UserVoiceCardTypeToken(VoiceCardLoadCallback voiceCardLoadCallback) {
    }
}

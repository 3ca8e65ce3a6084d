/*
 * Gson type token for JSONResult<UserVoiceCard>, used by the voice wall's single-card callback.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

class VoiceWallCardTypeToken extends TypeToken<JSONResult<UserVoiceCard>> {
    VoiceWallCardTypeToken(VoiceWallActivity.CardCallback callback) {
    }
}

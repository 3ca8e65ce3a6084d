/*
 * Gson type token for JSONResult<List<UserVoiceCard>>, so each card in the voice wall list gets a
 * typed result.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class UserVoiceCardListTypeToken extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    UserVoiceCardListTypeToken(VoiceWallActivity.CardListCallback callback) {
    }
}

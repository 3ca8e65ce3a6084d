/*
 * Type token for a result carrying one voice card; the callback passed in is not stored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

class VoiceCardTypeToken extends TypeToken<JSONResult<UserVoiceCard>> {
        VoiceCardTypeToken(VoiceCardDetailActivity.CardLoadCallback holder) {
        }
}

/*
 * Carries JSONResult<List<UserVoiceCard>> as a runtime Type, so Gson builds the list of cards with
 * its element type known.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class ChoicestAlbumCardListTypeToken extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    ChoicestAlbumCardListTypeToken(ChoicestAlbumActivity.CardListCallback callback) {
    }
}

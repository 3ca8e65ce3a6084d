package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Lets Gson parse JSONResult<List<UserVoiceCard>>; the callback argument is unused.
 */
class UserVoiceCardListTypeToken2 extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    UserVoiceCardListTypeToken2(ChoicestAlbumActivity.CardListCallback callback) {
    }
}

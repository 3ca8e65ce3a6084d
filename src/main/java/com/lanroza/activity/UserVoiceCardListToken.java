/*
 * Type token for JSONResult<List<UserVoiceCard>>; AlbumLoadCallback passes its getType() to
 * Gson.fromJson to get typed card lists.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class UserVoiceCardListToken extends TypeToken<JSONResult<List<UserVoiceCard>>> {

    UserVoiceCardListToken(AlbumLoadCallback albumLoadCallback) {
        super();
    }

}

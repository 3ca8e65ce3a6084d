/*
 * Gson type token for JSONResult<List<UserVoiceCard>>, used to parse a list of user voice cards
 * with the element type kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class UserVoiceCardListType extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    UserVoiceCardListType(WordDetailCardCallback userVoiceCardCallback) {

    }
}

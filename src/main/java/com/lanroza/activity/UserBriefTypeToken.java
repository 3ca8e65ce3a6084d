/*
 * Gson type token for JSONResult<UserBrief>; subclassing TypeToken keeps the generic argument for
 * Gson.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserBrief;
import com.google.gson.reflect.TypeToken;

class UserBriefTypeToken extends TypeToken<JSONResult<UserBrief>> {
    UserBriefTypeToken(VoiceCardDetailActivity.UserBriefCallback callback) {
    }
}

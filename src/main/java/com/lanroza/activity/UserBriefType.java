/*
 * Gson TypeToken subclass that keeps JSONResult<UserBrief> at runtime so a response can be parsed
 * into it.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserBrief;
import com.google.gson.reflect.TypeToken;

class UserBriefType extends TypeToken<JSONResult<UserBrief>> {
    UserBriefType(PrivateChatActivity.ProfileLoader.UserBriefHandler listener) {
    }
}

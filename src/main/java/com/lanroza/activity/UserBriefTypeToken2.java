package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserBrief;
import com.google.gson.reflect.TypeToken;

/**
 * Gson target type: JSONResult wrapping a single UserBrief as data.
 */
class UserBriefTypeToken2 extends TypeToken<JSONResult<UserBrief>> {
            UserBriefTypeToken2(VoiceWallActivity.WallLoader.UserLoader.UserTask userTask) {
            }
}

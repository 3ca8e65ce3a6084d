/*
 * Type token for a result carrying one user brief, for Gson; the task argument is ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserBrief;
import com.google.gson.reflect.TypeToken;

class VoiceWallUserBriefTypeToken extends TypeToken<JSONResult<UserBrief>> {
            VoiceWallUserBriefTypeToken(VoiceWallActivity.WallLoader.UserLoader.UserTask userTask) {
            }
}

/*
 * Type token for a result whose data is a string-keyed map of objects; the callback argument is
 * ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class VoiceWallMapTypeToken extends TypeToken<JSONResult<Map<String, Object>>> {
            VoiceWallMapTypeToken(VoiceWallActivity.WallLoader.MapCallback mapCallback) {
            }
}

/*
 * Supplies Gson with the type of a result holding a photo list for the wall; the loader passed in
 * is not kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class VoiceWallPhotoListTypeToken extends TypeToken<JSONResult<List<UserPhoto>>> {
            VoiceWallPhotoListTypeToken(VoiceWallActivity.WallLoader.PhotoLoader photoLoader) {
            }
}

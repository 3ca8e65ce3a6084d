/*
 * Type token for JSONResult<List<UserPhoto>>, used when the card detail screen parses its photo
 * list reply.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class UserPhotoListToken extends TypeToken<JSONResult<List<UserPhoto>>> {

    UserPhotoListToken(VoiceCardDetailActivity.PhotoListCallback photoListCallback) {
        super();
    }

}

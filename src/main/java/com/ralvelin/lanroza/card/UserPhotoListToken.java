/*
 * Gson type token for JSONResult<List<UserPhoto>>, created from CardAdapter's photo marker only so
 * getType() keeps the generic type.
 */
package com.ralvelin.lanroza.card;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.google.gson.reflect.TypeToken;

import java.util.List;

// 仅为获取"Type"的目的而创建的，List<UserPhoto>的空壳
class UserPhotoListToken extends TypeToken<JSONResult<List<UserPhoto>>> {
    UserPhotoListToken(CardAdapter.PhotoMarker mark) {

    }
}

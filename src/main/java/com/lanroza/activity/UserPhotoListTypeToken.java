/*
 * Supplies Gson with the type of a result holding a photo list; the callback given to it is
 * ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class UserPhotoListTypeToken extends TypeToken<JSONResult<List<UserPhoto>>> {
        UserPhotoListTypeToken(UserPhotoLoadCallback photoLoadCallback) {
        }
}

/*
 * Gives Gson the type of a result holding a single photo; the argument is ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.google.gson.reflect.TypeToken;

class UserPhotoTypeToken extends TypeToken<JSONResult<UserPhoto>> {
        UserPhotoTypeToken(Object photoLoader) {
        }
}

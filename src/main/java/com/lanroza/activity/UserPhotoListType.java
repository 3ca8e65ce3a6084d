/*
 * Gson TypeToken subclass that keeps JSONResult<List<UserPhoto>> at runtime so a photo list
 * response parses with its generic types.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserPhoto;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class UserPhotoListType extends TypeToken<JSONResult<List<UserPhoto>>> {
    UserPhotoListType(PrivateChatActivity.ProfileLoader.UserPhotoHandler listener) {}
}

/*
 * Gson type token for JSONResult<List<String>>, used to parse a list response whose data is a list
 * of strings.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class StringListResultType extends TypeToken<JSONResult<List<String>>> {
    StringListResultType(VoiceWallActivity.WallHandler.ItemHandler.ListCallback callback) {

    }
}

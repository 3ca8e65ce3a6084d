/*
 * Gson type token for JSONResult<List<NotiData>>, so each list element is parsed as NotiData.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.NotiData;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class NotiListTypeToken extends TypeToken<JSONResult<List<NotiData>>> {
    NotiListTypeToken(MainActivity.NotiLoadCallback callback) {
    }
}

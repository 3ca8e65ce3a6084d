/*
 * Gson type token for JSONResult<Map<String, Object>>, built by SubmitCallback to parse the submit
 * response.
 */
package com.ralvelin.lanroza.card;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

// 仅为获取"Type"的目的而创建的，Map<String, Object>的空壳
class MapResultToken extends TypeToken<JSONResult<Map<String, Object>>> {
    MapResultToken(SubmitCallback mark) {

    }
}

/*
 * Gson type token for JSONResult<List<String>>, created from CardAdapter's string marker only for
 * getType().
 */
package com.ralvelin.lanroza.card;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

// 仅为获取"Type"的目的而创建的，List<String>的空壳
class StringListToken extends TypeToken<JSONResult<List<String>>> {
    StringListToken(CardAdapter.StringMarker mark) {

    }
}

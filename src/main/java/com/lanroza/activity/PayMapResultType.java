/*
 * Gson type token for JSONResult<Map<String, String>>, so a pay result parses with its string map
 * data kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class PayMapResultType extends TypeToken<JSONResult<Map<String, String>>> {
    PayMapResultType(PayActivity.PayHandler.PayResultCallback callback) {

    }
}

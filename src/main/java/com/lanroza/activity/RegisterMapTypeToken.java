/*
 * Gson type token for JSONResult<Map<String, String>>, used with the registration request.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class RegisterMapTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
    RegisterMapTypeToken(RegisterActivity.RegisterCallback callback) {
    }
}

/*
 * Gson type token for the login reply: a JSONResult carrying a string-keyed map.
 */
package com.ralvelin.lanroza.wxapi;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class LoginResultToken extends TypeToken<JSONResult<Map<String, Object>>> {
}

/*
 * Gson type token for JSONResult<AppConfig>; subclassing TypeToken keeps the generic argument
 * available through getType().
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.AppConfig;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class AppConfigTypeToken extends TypeToken<JSONResult<AppConfig>> {
    AppConfigTypeToken(MainActivity.AppConfigCallback callback) {
    }
}

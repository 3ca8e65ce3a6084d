/*
 * Captures JSONResult<CarrotUnion> as a runtime generic Type, so Gson can deserialize the settings
 * screen's reply into it.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CarrotUnion;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class SettingCarrotUnionTypeToken extends TypeToken<JSONResult<CarrotUnion>> {
    SettingCarrotUnionTypeToken(SettingActivity.CarrotUnionCallback callback) {
    }
}

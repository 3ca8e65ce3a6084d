package com.lanroza.activity;

import com.ralvelin.lanroza.model.CarrotUnion;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

/**
 * Lets Gson parse JSONResult<CarrotUnion>; the callback argument is unused.
 */
class CarrotUnionTypeToken2 extends TypeToken<JSONResult<CarrotUnion>> {
    CarrotUnionTypeToken2(SettingActivity.CarrotUnionCallback callback) {
    }
}

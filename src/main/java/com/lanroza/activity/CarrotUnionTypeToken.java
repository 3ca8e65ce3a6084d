/*
 * Gson type token for JSONResult<CarrotUnion>, used by the union load callback to parse its
 * response.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CarrotUnion;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class CarrotUnionTypeToken extends TypeToken<JSONResult<CarrotUnion>> {
    CarrotUnionTypeToken(CarrotUnionLoadCallback carrotUnionLoadCallback) {
    }
}

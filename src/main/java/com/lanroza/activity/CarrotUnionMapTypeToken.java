/*
 * Supplies the generic type JSONResult<Map<String, String>> to Gson. The listener argument is not
 * used.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class CarrotUnionMapTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
    CarrotUnionMapTypeToken(CarrotUnionActivity.CarrotUnionListener carrotUnionListener) {
    }
}

/*
 * Parses a JSON string with Gson into a JSONResult whose data stays a generic Object; when Gson
 * throws JsonParseException the stack trace is printed and null is returned.
 */
package com.ralvelin.lanroza.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JSONCommonResult {
    public static JSONResult<Object> fromJsonString(String json) {
        JSONResult<Object> result = null;
        try {
            // The anonymous TypeToken subclass keeps the generic type that erasure would otherwise
            // drop.
            Type type = new TypeToken<JSONResult<Object>>(){}.getType();
            Gson gson = new Gson();
            result = gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}

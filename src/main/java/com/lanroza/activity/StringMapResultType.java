/*
 * Gson TypeToken subclass that keeps JSONResult<Map<String, String>> at runtime so such a reply
 * parses with its generic types.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StringMapResultType extends TypeToken<JSONResult<Map<String, String>>> {
    StringMapResultType(CloseAccountActivity.CloseAccountHandler listener) {}
}

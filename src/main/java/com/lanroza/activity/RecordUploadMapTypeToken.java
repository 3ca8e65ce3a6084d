/*
 * Type token for a result whose data is a string-to-string map; the constructor argument is
 * unused.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class RecordUploadMapTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
            RecordUploadMapTypeToken(RecordUploadCallback recordUploadCallback) {
            }
}

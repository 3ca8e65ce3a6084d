/*
 * Holds JSONResult<Map<String, String>> as a runtime Type for Gson when it parses forgot-password
 * replies.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ForgotPwdMapTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
    ForgotPwdMapTypeToken(ForgotPwdActivity.RequestCallback callback) {
    }
}

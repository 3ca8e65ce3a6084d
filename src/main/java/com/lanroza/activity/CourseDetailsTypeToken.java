/*
 * Gson type token for JSONResult<CourseDetails>, so the generic data type survives deserialization
 * by Gson.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class CourseDetailsTypeToken extends TypeToken<JSONResult<CourseDetails>> {
    CourseDetailsTypeToken(CourseSettingActivity.CourseAdapter.ItemListener.ConfirmListener.CourseDetailsCallback callback) {
    }
}

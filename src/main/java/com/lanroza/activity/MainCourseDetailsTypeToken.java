/*
 * Provides Gson with the runtime type JSONResult<List<CourseDetails>> for MainActivity replies.
 * The callback parameter is unused.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class MainCourseDetailsTypeToken extends TypeToken<JSONResult<List<CourseDetails>>> {
    MainCourseDetailsTypeToken(MainActivity.CourseDetailsCallback callback) {
    }
}

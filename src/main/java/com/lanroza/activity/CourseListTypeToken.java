/*
 * Holds the type JSONResult<List<Course>> for Gson deserialization. Its constructor ignores the
 * callback argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.Course;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class CourseListTypeToken extends TypeToken<JSONResult<List<Course>>> {
    CourseListTypeToken(CourseListActivity.CourseListCallback callback) {
    }
}

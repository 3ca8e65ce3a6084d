/*
 * Carries the generic type of a result holding a lesson list for Gson; the constructor argument is
 * unused.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Lesson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class LessonListTypeToken extends TypeToken<JSONResult<List<Lesson>>> {
    LessonListTypeToken(CourseDetailActivity.LessonLoader holder) {
    }
}

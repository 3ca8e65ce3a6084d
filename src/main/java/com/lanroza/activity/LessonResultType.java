/*
 * Gson type token for JSONResult<Lesson>, letting a single-lesson response parse with its Lesson
 * data type kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Lesson;
import com.google.gson.reflect.TypeToken;

class LessonResultType extends TypeToken<JSONResult<Lesson>> {
    LessonResultType(CourseDetailActivity.LessonHandler.LessonAction.ActionListener.LessonTask.LessonCallback callback) {

    }
}

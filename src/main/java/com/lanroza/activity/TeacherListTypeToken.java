package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Teacher;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Lets Gson parse JSONResult<List<Teacher>>; the callback argument is unused.
 */
class TeacherListTypeToken extends TypeToken<JSONResult<List<Teacher>>> {
    TeacherListTypeToken(TeacherListActivity.TeacherListCallback callback) {
    }
}

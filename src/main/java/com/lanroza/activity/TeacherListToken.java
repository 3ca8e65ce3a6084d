/*
 * Type token for JSONResult<List<UserTeacher>>, which lets Gson build typed UserTeacher entries
 * for the teacher list.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserTeacher;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class TeacherListToken extends TypeToken<JSONResult<List<UserTeacher>>> {

    TeacherListToken(SendToTeacherActivity.TeacherListCallback teacherListCallback) {
        super();
    }

}

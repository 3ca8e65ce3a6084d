package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.TeacherService;
import com.google.gson.reflect.TypeToken;

/**
 * Lets Gson parse JSONResult<TeacherService>; the callback argument is unused.
 */
class TeacherServiceTypeToken extends TypeToken<JSONResult<TeacherService>> {
    TeacherServiceTypeToken(PrivateChatActivity.TeacherServiceCallback callback) {
    }
}

/*
 * Type token that lets Gson decode a JSONResult carrying course details; the listener handed to
 * the constructor is not kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

class NotificationCourseDetailsTypeToken extends TypeToken<JSONResult<CourseDetails>> {
            NotificationCourseDetailsTypeToken(ResultListener detailsTask) {
            }
}

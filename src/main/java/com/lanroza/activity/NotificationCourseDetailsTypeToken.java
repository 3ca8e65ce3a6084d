package com.lanroza.activity;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

/**
 * Gson target type: JSONResult wrapping CourseDetails, used by the notification screen.
 */
class NotificationCourseDetailsTypeToken extends TypeToken<JSONResult<CourseDetails>> {
            NotificationCourseDetailsTypeToken(NotificationActivity.DetailsLoader.DetailsTask detailsTask) {
            }
}

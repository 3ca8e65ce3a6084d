/*
 * Type token that lets Gson decode a JSONResult carrying course details; the course-details task
 * given to it is ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class PrivateChatCourseDetailsTypeToken extends TypeToken<JSONResult<CourseDetails>> {
        PrivateChatCourseDetailsTypeToken(PrivateChatActivity.ChatAdapter.ChatItemListener.CourseDetailsTask detailsTask) {
        }
}

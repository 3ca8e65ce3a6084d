/*
 * Type token telling Gson to parse a JSONResult whose data is a single CourseDetails object, not a
 * list.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class CourseDetailsToken extends TypeToken<JSONResult<CourseDetails>> {

    CourseDetailsToken(CourseDetailLoadCallback courseDetailLoadCallback) {
        super();
    }

}

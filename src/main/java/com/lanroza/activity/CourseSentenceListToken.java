/*
 * Supplies the Gson runtime type for a JSONResult wrapping a list of Sentence. The constructor
 * ignores its callback argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Sentence;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class CourseSentenceListToken extends TypeToken<JSONResult<List<Sentence>>> {

    CourseSentenceListToken(CourseDetailActivity.LoadCallback loadCallback) {

    }
}

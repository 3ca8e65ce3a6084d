/*
 * Supplies the Gson runtime type for a JSONResult wrapping a list of Sentence. The constructor
 * ignores its listener argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Sentence;
import com.google.gson.reflect.TypeToken;

import com.lanroza.utils.ResultListener;

import java.util.List;

class LessonSentenceListToken extends TypeToken<JSONResult<List<Sentence>>> {

    LessonSentenceListToken(ResultListener listener) {

    }
}

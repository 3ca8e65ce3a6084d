/*
 * Type token for a JSONResult wrapping a list of sentences, so Gson keeps the element type; the
 * listener passed in is ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Sentence;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

import java.util.List;

 class LessonSentenceListTypeToken extends TypeToken<JSONResult<List<Sentence>>> {
            LessonSentenceListTypeToken(ResultListener loadTask) {
            }
}

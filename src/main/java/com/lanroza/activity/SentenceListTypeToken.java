/*
 * Supplies Gson with the type of a result holding a sentence list; the helper passed in is not
 * stored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Sentence;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class SentenceListTypeToken extends TypeToken<JSONResult<List<Sentence>>> {
        SentenceListTypeToken(CourseDetailActivity.CourseDetailHelper holder) {
        }
}

/*
 * Supplies Gson with the generic type of a result holding a list of records; the callback argument
 * is ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Record;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class RecordListTypeToken extends TypeToken<JSONResult<List<Record>>> {
            RecordListTypeToken(CourseDetailCheckCallback checkCallback) {
            }
}

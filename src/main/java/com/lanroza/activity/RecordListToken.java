/*
 * Supplies the Gson runtime type for a JSONResult wrapping a list of Record. The constructor
 * ignores its callback.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Record;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class RecordListToken extends TypeToken<JSONResult<List<Record>>> {

    RecordListToken(CourseRecordsCallback callback) {

    }
}

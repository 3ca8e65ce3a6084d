/*
 * Gives Gson the full generic type JSONResult<List<Achievement>> at runtime. The constructor
 * ignores its callback argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

import java.util.List;

class AchievementListResultTypeToken extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListResultTypeToken(ResultListener callback) {
    }
}

/*
 * Gives Gson the full generic type JSONResult<List<Achievement>> through a subclass, because a
 * plain class literal would lose the type arguments at runtime.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class AchievementListTypeToken extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListTypeToken(CourseDetailActivity.AchievementCallback callback) {
    }
}

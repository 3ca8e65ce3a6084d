/*
 * Subclasses Gson's TypeToken so the full generic type JSONResult<List<Achievement>> is kept at
 * runtime for deserializing.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class AchievementListType extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListType(MyAchievementActivity.AchievementHandler listener) {}
}

package com.lanroza.activity;

import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Token subclass that lets Gson see the generic JSONResult<List<Achievement>> type.
 */
class AchievementListTypeToken2 extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListTypeToken2(WordDetailActivity.AchievementCallback callback) {
    }
}

/*
 * Carries the type JSONResult<List<CardTheme>> for Gson parsing. The callback passed to the
 * constructor is not stored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CardTheme;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class CardThemeListTypeToken extends TypeToken<JSONResult<List<CardTheme>>> {
    CardThemeListTypeToken(VoiceWallActivity.CardThemeCallback callback) {
    }
}

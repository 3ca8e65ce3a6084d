/*
 * Type token for a result whose data maps string keys to grammar notes; the callback argument is
 * not kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserGrammar;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class UserGrammarMapTypeToken extends TypeToken<JSONResult<Map<String, UserGrammar>>> {
        UserGrammarMapTypeToken(CourseDetailMapCallback detailMapCallback) {
        }
}

/*
 * Type token for a result holding a list of grammar notes, for Gson decoding; the listener
 * argument is ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserGrammar;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

import java.util.List;

class UserGrammarListTypeToken extends TypeToken<JSONResult<List<UserGrammar>>> {
        UserGrammarListTypeToken(ResultListener loader) {
        }
}

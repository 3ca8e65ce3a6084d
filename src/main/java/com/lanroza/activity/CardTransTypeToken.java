/*
 * Holds the same JSONResult<List<CardTrans>> type as the voice wall token, but is built for the
 * card detail screen's callback; the argument is not kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CardTrans;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class CardTransTypeToken extends TypeToken<JSONResult<List<CardTrans>>> {

    CardTransTypeToken(VoiceCardDetailActivity.CardTransCallback cardTransCallback) {
        super();
    }

}

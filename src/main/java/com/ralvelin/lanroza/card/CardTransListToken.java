/*
 * Gson type token for JSONResult<List<CardTrans>>, created with a CardAdapter marker only so
 * getType() yields the full generic type.
 */
package com.ralvelin.lanroza.card;

import com.ralvelin.lanroza.model.CardTrans;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

// 仅为获取"Type"的目的而创建的，List<CardTrans>的空壳
class CardTransListToken extends TypeToken<JSONResult<List<CardTrans>>> {
    CardTransListToken(CardAdapter.CardTransMarker mark) {

    }
}

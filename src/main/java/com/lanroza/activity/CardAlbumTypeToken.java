/*
 * Gson type token for JSONResult<CardAlbum>; subclassing TypeToken preserves the generic argument
 * for deserialization.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class CardAlbumTypeToken extends TypeToken<JSONResult<CardAlbum>> {
    CardAlbumTypeToken(AlbumActivity.AlbumCallback callback) {
    }
}

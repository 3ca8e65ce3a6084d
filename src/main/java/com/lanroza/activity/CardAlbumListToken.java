/*
 * Supplies the Gson runtime type for a JSONResult that wraps a list of CardAlbum. The constructor
 * ignores its callback argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class CardAlbumListToken extends TypeToken<JSONResult<List<CardAlbum>>> {

    CardAlbumListToken(CardAlbumActivity.AlbumCallback callback) {

    }
}

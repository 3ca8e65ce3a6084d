/*
 * Gives Gson the generic type JSONResult<List<AlbumTags>>; the listener argument is not kept.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.AlbumTags;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class AlbumTagsListToken extends TypeToken<JSONResult<List<AlbumTags>>> {

    AlbumTagsListToken(AlbumTagsListener albumTagsListener) {
        super();
    }

}

/*
 * Describes JSONResult<List<PosterCover>> for Gson, as PosterListCallback uses it. The constructor
 * keeps no reference to its argument.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.PosterCover;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class PosterCoverListTypeToken extends TypeToken<JSONResult<List<PosterCover>>> {
    PosterCoverListTypeToken(PosterListCallback posterListCallback) {
    }
}

package com.ralvelin.lanroza.course;

import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 专辑列表结果类型
 */
class AlbumListTypeToken
		extends TypeToken<JSONResult<List<CardAlbum>>> {

}

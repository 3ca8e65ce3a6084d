package com.ralvelin.lanroza.course;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.WordBook;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 单词本列表类型
 *
 */
class WordBookListTypeToken
		extends TypeToken<JSONResult<List<WordBook>>> { }

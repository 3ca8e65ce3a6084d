package com.ralvelin.lanroza.course;

import com.ralvelin.lanroza.model.ExternalWords;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 外部单词类型
 *
 */
class ExternalWordsTypeToken
		extends TypeToken<JSONResult<List<ExternalWords>>> { }

package com.ralvelin.lanroza.course;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UpdateWord;
import com.google.gson.reflect.TypeToken;

/**
 * 更新单词结果类型
 *
 */
class UpdateWordTypeToken
		extends TypeToken<JSONResult<UpdateWord>> { }

package com.ralvelin.lanroza.course;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 字符串Map类型
 *
 */
class StringMapTypeToken
		extends TypeToken<JSONResult<Map<String, String>>> { }

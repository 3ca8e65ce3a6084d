package com.ralvelin.lanroza.course;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 奖励类型
 *
 */
class RewardTypeToken
		extends TypeToken<JSONResult<Map<String, String>>> { }

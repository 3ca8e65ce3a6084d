/*
 * Gson type token for JSONResult<UserBrief>, built from CardAdapter's user-brief marker only to
 * call getType().
 */
package com.ralvelin.lanroza.card;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserBrief;
import com.google.gson.reflect.TypeToken;

// 仅为获取"Type"的目的而创建的，UserBrief的空壳
class UserBriefToken extends TypeToken<JSONResult<UserBrief>> {
    UserBriefToken(CardAdapter.UserBriefMarker mark) {

    }
}

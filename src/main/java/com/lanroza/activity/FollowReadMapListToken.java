/*
 * Type token for a bare List<Map<String, String>> that is not wrapped in JSONResult.
 */
package com.lanroza.activity;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class FollowReadMapListToken extends TypeToken<List<Map<String, String>>> {

    FollowReadMapListToken(FollowReadActivity followReadActivity) {
    }

}

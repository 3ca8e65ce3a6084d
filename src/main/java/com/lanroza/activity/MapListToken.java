/*
 * Type token for JSONResult<List<Map<String, String>>>, built for PrivateChatInfoCallback to parse
 * rows as string maps.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class MapListToken extends TypeToken<JSONResult<List<Map<String, String>>>> {

    MapListToken(PrivateChatInfoCallback privateChatInfoCallback) {
        super();
    }

}

/*
 * Gson type token for JSONResult<ChatMedia>; subclassing TypeToken keeps the generic argument for
 * Gson.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.ChatMedia;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class ChatMediaTypeToken extends TypeToken<JSONResult<ChatMedia>> {
    ChatMediaTypeToken(PrivateChatActivity.ChatMediaCallback callback) {
    }
}

/*
 * Carries the generic type JSONResult<ChatReply> so Gson can parse private chat reply responses
 * into that shape.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.ChatReply;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class ChatReplyTypeToken extends TypeToken<JSONResult<ChatReply>> {
    ChatReplyTypeToken(PrivateChatActivity.ChatReplyCallback callback) {
    }
}

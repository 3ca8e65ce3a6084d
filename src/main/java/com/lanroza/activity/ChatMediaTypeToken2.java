package com.lanroza.activity;

import com.ralvelin.lanroza.model.ChatMedia;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

/**
 * Lets Gson parse JSONResult<ChatMedia>; the callback argument is unused.
 */
class ChatMediaTypeToken2 extends TypeToken<JSONResult<ChatMedia>> {
    ChatMediaTypeToken2(PrivateChatActivity.ChatMediaCallback callback) {
    }
}

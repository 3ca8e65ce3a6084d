/*
 * Carries the generic type JSONResult<ChatMedia> so Gson can parse chat voice media responses with
 * the type arguments intact.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.ChatMedia;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

class ChatVoiceMediaTypeToken extends TypeToken<JSONResult<ChatMedia>> {
    ChatVoiceMediaTypeToken(PrivateChatActivity.ChatMediaCallback callback) {
    }
}

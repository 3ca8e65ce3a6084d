/*
 * Reads an access-token reply into a string map. It keeps the token in speechToken and saves it,
 * along with its absolute expiry time, in the token preferences file.
 */
package com.lanroza.activity;

import android.content.SharedPreferences;

import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Map;

import cn.zalnera.AppConfig2;

class VoiceCardTokenCallback implements ResultListener {
    final VoiceCardActivity activity;

    VoiceCardTokenCallback(VoiceCardActivity voiceCardActivity) {
        this.activity = voiceCardActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        try {
            // The map type makes Gson read every value as a string, numbers included.
            Map<String, String> map = (Map) new Gson().fromJson(str, new VoiceCardTokenMapTypeToken(this).getType());
            // responses without a token (e.g. error replies) are ignored
            if (map == null || map.get("access_token") == null) {
                return;
            }
            this.activity.speechToken = map.get("access_token").toString();
            // Without expires_in, the expiry saved is simply the current time.
            long expiresInMillis = 0;
            if (map.get("expires_in") != null) {
                // expires_in is in seconds, so "3600" becomes 3,600,000 ms.
                expiresInMillis = Long.parseLong(map.get("expires_in").toString()) * 1000;
            }
            // Mode 0 is MODE_PRIVATE. The preferences handle is also kept on the activity.
            this.activity.tokenPreferences = this.activity.getSharedPreferences(AppConfig2.tokenPrefsName, 0);
            SharedPreferences.Editor editor = this.activity.tokenPreferences.edit();
            editor.putString(AppConfig2.tokenKey, this.activity.speechToken);
            // Stores an absolute deadline, now plus the lifetime, for example now + 3,600,000 ms.
            editor.putLong(AppConfig2.tokenExpireKey, System.currentTimeMillis() + expiresInMillis);
            editor.apply();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String str = (String) obj;
    }
}

/*
 * Gson TypeToken subclass that keeps JSONResult<VoiceCard> at runtime so a voice card response
 * parses into it.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.VoiceCard;
import com.google.gson.reflect.TypeToken;

class VoiceCardType extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardType(CourseDetailActivity.VoiceCardHandler listener) {}
}

package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import cn.zalnera.AppConfig2;

import com.ralvelin.lanroza.model.User;

import localserver.Account;
import localserver.CardApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;

import testutil.ServerRule;

/** Sign-in, a microphone that hears a tone, and cards made on the server, for the card tests. */
class Cards {

    /** A new user on the server, signed in on the app as the login does. */
    static Account signIn(ServerRule server, String phone) {
        Account[] account = new Account[1];
        String token = server.addUser(phone, "secret", account);
        String id = String.valueOf(account[0].id);
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", id).putString("access_token", token).commit();
        Map<String, Object> map = account[0].toMap(token);
        map.put("level", 0.0);
        User.getCurrentUser().fillWithMap(map);
        AppConfig2.userId = id;
        AppConfig2.accessToken = token;
        AppConfig2.dbName = "user_" + id + ".db";
        return account[0];
    }

    /**
     * The microphone: hears a 440 Hz tone, as fast as a real one (a read blocks for the audio it returns). It replaces
     * ShadowAudioRecord, whose minimum buffer for 16-bit stereo (sampleRate / 2 bytes) is no whole number of frames, so
     * the recorder's AudioRecord could not be made.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @RealObject
        AudioRecord record;
        long frame;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 10 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean blocking) {
            int channels = record.getChannelCount(), rate = record.getSampleRate();
            for (int i = 0; i + 2 * channels <= size; i += 2 * channels, frame++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
                for (int c = 0; c < channels; c++) {
                    buffer[offset + i + 2 * c] = (byte) v;
                    buffer[offset + i + 2 * c + 1] = (byte) (v >> 8);
                }
            }
            try {
                Thread.sleep(size * 1000L / (2L * channels * rate));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** A card of the user's on the server, posted to the voice wall unless draft. */
    static CardApi.Card card(ServerRule server, Account author, String content, boolean draft) {
        Map<Integer, CardApi.Card> cards = CardApi.cards(server.server.state);
        CardApi.Card c = new CardApi.Card();
        c.id = 900 + cards.size();
        c.uid = author.id;
        c.content = content;
        c.source = "Test";
        c.editTime = System.currentTimeMillis() - 60_000;
        if (!draft) {
            c.status = "posted";
            c.postTime = c.editTime;
        }
        cards.put(c.id, c);
        return c;
    }

    static Intent detail(CardApi.Card card) {
        return new Intent(RuntimeEnvironment.getApplication(), VoiceCardDetailActivity.class).putExtra("card_id", String.valueOf(card.id));
    }
}

package com.lanroza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;

import com.ralvelin.lanroza.model.User;

import localserver.Account;
import localserver.CardApi;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testutil.ServerRule;

/** Sign-in, broadcasts and cards made on the server, for the card tests. */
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

    /** The local broadcasts of this action sent from now on. */
    static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(action));
        return sent;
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

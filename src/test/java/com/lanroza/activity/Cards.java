package com.lanroza.activity;

import android.content.Intent;

import localserver.Account;
import localserver.AlbumApi;
import localserver.CardApi;

import org.robolectric.RuntimeEnvironment;

import testutil.ServerRule;

/** Sign-in and cards made on the server, for the card tests. */
class Cards {

    /** A new user on the server, signed in on the app as the login does. */
    static Account signIn(ServerRule server, String phone) {
        Account[] account = new Account[1];
        String token = server.addUser(phone, "secret", account);
        Accounts.signIn(account[0], token);
        return account[0];
    }

    /** A card of the user's on the server, posted to the voice wall unless draft. */
    static CardApi.Card card(ServerRule server, Account author, String content, boolean draft) {
        CardApi.Card c = AlbumApi.addCard(server.server.state, author, content, null);
        c.source = "Test";
        c.editTime -= 60_000;
        if (!draft) {
            c.status = "posted";
            c.postTime = c.editTime;
        }
        return c;
    }

    static Intent detail(CardApi.Card card) {
        return new Intent(RuntimeEnvironment.getApplication(), VoiceCardDetailActivity.class).putExtra("card_id", String.valueOf(card.id));
    }
}

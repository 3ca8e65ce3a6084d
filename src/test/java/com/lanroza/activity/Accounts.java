/*
 * Test helpers that put the app into a signed-in or signed-out state by writing the three places
 * the app reads: the current User, the AppConfig2 static fields and the "user_info" shared
 * preferences. listen records local broadcasts for later assertions, and type and text set and
 * read TextViews by id.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvelin.lanroza.model.User;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.Account;

/** Session set-up and small user actions shared by the account tests. */
class Accounts {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Nobody signed in, as after a logout. */
    static void signOut() {
        // Clears the same three places that signIn fills, so a later sign-in starts from nothing.
        User.getCurrentUser().logout();
        AppConfig2.userId = "";
        AppConfig2.accessToken = "";
        AppConfig2.dbName = "";
        // apply updates the in-memory preferences at once, so a read right after sees them empty.
        context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** The account signed in as LoginActivity leaves it: "user_info" prefs, User and AppConfig2. */
    @SuppressWarnings("unchecked")
    static void signIn(Account account, String token) {
        Gson gson = new Gson();
        // Round-trips the account's map through JSON so fillWithMap receives Gson's generic types,
        // e.g. numbers as Double, rather than the map's own value types.
        User.getCurrentUser().fillWithMap(gson.fromJson(gson.toJson(account.toMap(token)), Map.class));
        context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", String.valueOf(account.id)).putString("access_token", token).apply();
        AppConfig2.userId = String.valueOf(account.id);
        AppConfig2.accessToken = token;
        // The database name comes from the id, e.g. id 7 gives "user_7.db".
        AppConfig2.dbName = "user_" + account.id + ".db";
    }

    /** The local broadcasts of these actions sent from now on. */
    static List<Intent> listen(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is not unregistered here, so the returned list keeps growing with every
        // matching broadcast after the call.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /**
     * Sets the text directly, without any key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Checks User.restartSession against the in-process server that ServerRule starts for each test.
 * With the id and token the server issued, the user's fields and AppConfig2's id and token are
 * filled, and a USER_RESTART_SESSION local broadcast is sent. With a token the server never
 * issued, they stay as they were. Both tests share the User singleton and AppConfig2's static
 * fields, so each sets the values it checks before the call.
 */
package com.ralvelin.lanroza.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;

import localserver.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void restartSessionFillsTheUserAndTellsTheApp() {
        // A one-slot array, so that addUser can hand back the Account it created alongside the
        // token it returns.
        Account[] account = new Account[1];
        String token = server.addUser("13800000001", "secret1", account);
        // Changed on the server's account after it exists, so a 7 read back at the end can only
        // have come from the server's reply.
        account[0].gems = 7;
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        // Registered before the restart so the broadcast can't be missed; waitFor idles the main
        // looper, where the broadcast is delivered.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.ralvelin.lanroza.USER_RESTART_SESSION"));

        User user = User.getCurrentUser();
        user.setUser_id(String.valueOf(account[0].id));
        user.setAccess_token(token);
        user.restartSession(context);
        ServerRule.waitFor(() -> !received.isEmpty());

        assertEquals(String.valueOf(account[0].id), AppConfig2.userId);
        assertEquals(token, AppConfig2.accessToken);
        assertEquals(account[0].nickname, user.getNickname());
        assertEquals(7, user.getGems());
        assertTrue(user.logined());
    }

    @Test
    public void aWrongTokenChangesNothing() throws Exception {
        Account[] account = new Account[1];
        server.addUser("13800000002", "secret2", account);
        User user = User.getCurrentUser();
        user.setUser_id(String.valueOf(account[0].id));
        user.setAccess_token("not-the-token");
        // Nickname and token are blanked first, so any value a rejected restart wrote would show
        // in the asserts below.
        user.setNickname(null);
        AppConfig2.accessToken = "";
        user.restartSession(RuntimeEnvironment.getApplication());
        Thread.sleep(500);
        ServerRule.waitFor(() -> true);

        assertEquals("", AppConfig2.accessToken);
        assertEquals(null, user.getNickname());
    }
}

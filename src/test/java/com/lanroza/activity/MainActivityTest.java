/*
 * Starts MainActivity in two states and checks where each leads. With no stored user, the
 * agreement appears after the splash and only accepting it shows the login choices. With a stored
 * session and an accepted agreement, it starts HomeActivity and finishes. idle(2500) moves the
 * main looper clock past the splash in both tests.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.flyco.tablayout.CommonTabLayout;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Courses.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aNewUserAgreesAndThenSeesTheLoginChoices() {
        // A null user id makes the launch that of a new user.
        User.getCurrentUser().setUser_id(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2500);

        View agree = Screens.findById(R.id.agree_sure);
        assertNotNull("the agreement shows after the splash", agree);
        assertTrue(agree.isShown());
        assertTrue(!activity.findViewById(R.id.login_mobile).isShown());
        agree.performClick();
        idle(100);

        assertTrue(activity.findViewById(R.id.login_mobile).isShown());
        assertTrue(activity.findViewById(R.id.login_wechat).isShown());
        activity.findViewById(R.id.login_mobile).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredSessionOpensTheHomeTabs() {
        Account[] account = new Account[1];
        // The token from addUser and the account id are written to user_info as a saved session,
        // and the agreement flag is set so that step is skipped.
        String token = server.addUser("13800000003", "secret3", account);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", String.valueOf(account[0].id)).putString("access_token", token).apply();
        context.getSharedPreferences("lanroza", Context.MODE_PRIVATE).edit().putBoolean("agreement_agreed", true).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2500);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle(500);
        CommonTabLayout tabs = (CommonTabLayout) home.findViewById(R.id.tabLayout);
        // The home opened from that intent shows four tabs.
        assertEquals(4, tabs.getChildCount());
    }
}

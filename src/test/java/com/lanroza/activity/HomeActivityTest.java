/*
 * Drives the home screen against a per-test local server through a SignedIn user, then compares
 * the user's local word table with the rows the server holds. Words seeded with upload 0 must
 * reach the server only when the word-book tab is left or a SYNC_WORDS broadcast arrives, and each
 * synced row must then read upload "1" locally. The update prompt captured when the home opens is
 * checked against the seeded app version. A save-and-restore of the activity is checked to keep
 * the chosen tab and only the fragments already opened.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cn.zalnera.AppConfig2;

import com.flyco.tablayout.CommonTabLayout;
import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.course.WordBookFragment;

import com.google.gson.JsonObject;

import localserver.HomeApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * A fresh local server per test, whose state the assertions read directly.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Inserts a word for lang 1, type 0; upload 0 marks it pending and upload 1 as already sent,
     * which is how the sync tests tell which rows must reach the server.
     */
    private static void addWord(DatabaseHelper words, String text, int upload) {
        words.insertRow(SignedIn.map("text", text, "lang", 1, "type", 0, "upload", upload, "update_time", 1767225600L));
    }

    /**
     * The word rows the server holds for this user under "w", keyed by word text, so a word is
     * checked with containsKey.
     */
    private Map<String, JsonObject> serverWords(SignedIn user) {
        return HomeApi.rows(server.server.state, user.account, "w");
    }

    @Test
    public void theTabsSwitchLeavingTheWordBookUploadsItsWordsAndANewerVersionIsOffered() {
        SignedIn user = new SignedIn(server);
        DatabaseHelper words = user.table(AppConfig2.getWordTableDef());
        addWord(words, "apple", 0);
        HomeActivity home = user.openHome(0);

        // openHome records the update prompt it was given; step 6 and a content equal to the
        // seeded app_version description show it came from the server's version data.
        Intent update = user.updatePrompt;
        assertEquals(InteractionActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(6, update.getIntExtra("step", 0));
        assertEquals(server.server.state.seed.getAsJsonObject("app_version").get("description").getAsString(),
                update.getStringExtra("content"));

        CommonTabLayout tabs = (CommonTabLayout) home.findViewById(R.id.tabLayout);
        // A zero width would mean the bar was never laid out, and the clicks below would not land
        // on a tab.
        assertTrue("the tab bar spans the screen", tabs.getWidth() > 0 && tabs.getWidth() == ((View) tabs.getParent()).getWidth());
        tabs.getChildAt(1).performClick();
        ServerRule.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("1") instanceof WordBookFragment);
        // Entering the word book uploads nothing, so the server still has no word rows for this
        // user.
        assertTrue(serverWords(user).isEmpty());
        tabs.getChildAt(0).performClick();
        // Leaving the word book for tab 0 is what starts the upload; the local row then reads "1",
        // a string as the table returns it.
        ServerRule.waitFor(() -> serverWords(user).containsKey("apple"));
        ServerRule.waitFor(() -> "1".equals(words.selectTwoFields(SignedIn.map("text", "apple"), "text", null).get(0).get("upload")));
        assertEquals("1", serverWords(user).get("apple").get("lang").getAsString());
        // The switch hides the word-book fragment rather than removing it, so its tag still finds
        // it.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1").isHidden());
    }

    @Test
    public void syncWordsSendsOnlyThePendingWordsAndAnEmptyListWhenNoneArePending() {
        SignedIn user = new SignedIn(server);
        DatabaseHelper words = user.table(AppConfig2.getWordTableDef());
        // "kept" is already marked as sent and "new" is pending, so a correct sync posts exactly
        // one row.
        addWord(words, "kept", 1);
        addWord(words, "new", 0);
        HomeActivity home = user.openHome(0);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(home);
        // A one-element array so the receiver's lambda can set the flag.
        boolean[] restarted = new boolean[1];
        // Each finished sync is observed through the USER_RESTART_SESSION broadcast, which the
        // test waits on before reading the server.
        broadcasts.registerReceiver(new WytBroadcastReceiver((c, i) -> restarted[0] = true),
                new android.content.IntentFilter("com.ralvelin.lanroza.USER_RESTART_SESSION"));

        broadcasts.sendBroadcast(new Intent("com.ralvelin.lanroza.SYNC_WORDS"));
        ServerRule.waitFor(() -> restarted[0]);
        assertEquals(1, serverWords(user).size());
        assertTrue(serverWords(user).containsKey("new"));
        assertTrue(words.selectTwoFields(SignedIn.map("upload", 0), "upload", null).isEmpty());

        // Second round with nothing pending: it must still finish and send the restart broadcast,
        // while the server keeps its single row.
        restarted[0] = false;
        broadcasts.sendBroadcast(new Intent("com.ralvelin.lanroza.SYNC_WORDS"));
        ServerRule.waitFor(() -> restarted[0]);
        assertEquals(1, serverWords(user).size());
    }

    @Test
    public void aRecreatedHomeKeepsItsTabAndItsFragments() {
        SignedIn user = new SignedIn(server);
        HomeActivity home = user.openHome(0);
        ((CommonTabLayout) home.findViewById(R.id.tabLayout)).getChildAt(2).performClick();
        // State is saved from the live activity after the tab click and handed to setup on a new
        // controller built with the same intent, as a recreation would.
        Bundle state = new Bundle();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home.getIntent());
        home.onSaveInstanceState(state);
        HomeActivity again = controller.setup(state).get();

        assertEquals(2, again.currentTab);
        List<?> fragments = again.getSupportFragmentManager().getFragments();
        // Only tabs 0 and 2 were opened, so the test expects exactly their two fragments, tab 2
        // shown and tab 3 never created.
        assertEquals(2, fragments.size());
        assertTrue(!again.getSupportFragmentManager().findFragmentByTag("2").isHidden());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("3"));
    }
}

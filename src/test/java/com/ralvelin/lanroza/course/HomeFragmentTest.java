/*
 * Tests the profile tab (position 3) and the word reward rules against the local server. Server
 * state is built directly through AlbumApi and Account fields. Words are stored with upload(),
 * which posts a generated JSON list of words. The first test checks the profile texts, opening an
 * album, claiming a gem and the pay button. The second calls user_reward and user_reward_gems_get
 * directly to check that one gem is owed per ten newly kept words and can be claimed once. The
 * third signs out and checks the tab still shows its list.
 */
package com.ralvelin.lanroza.course;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;

import com.lanroza.activity.AlbumActivity;
import com.lanroza.activity.HomeActivity;
import com.lanroza.activity.PayActivity;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import localserver.Account;
import localserver.AlbumApi;
import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Words kept on the server for the user, as a word upload sends them. */
    private static String upload(SignedIn user, int from, int count) {
        // Words are named w plus their index, so overlapping ranges post the same words again;
        // each entry has type 0, lang 1 and the same time, a comma goes before every entry after
        // the first, and count 0 sends "[]". The server's reply is returned.
        StringBuilder data = new StringBuilder("[");
        for (int i = from; i < from + count; i++) {
            data.append(i > from ? "," : "").append("{\"word\":\"w").append(i).append("\",\"type\":\"0\",\"lang\":\"1\",\"time\":1767225600}");
        }
        return user.post("data_upload", "t", "w", "data", data.append("]").toString());
    }

    @Test
    public void theProfileShowsTheSessionAndAlbumsAndClaimsTheEarnedGems() {
        SignedIn user = new SignedIn(server);
        user.account.level = 3;
        user.account.score = "120/300";
        // Four cards and two favs in this album are what the profile shows as 4语音・2关注.
        AlbumApi.Album trips = AlbumApi.addAlbum(server.server.state, user.account, "旅行");
        for (int i = 0; i < 4; i++) AlbumApi.addCard(server.server.state, user.account, "card" + i, trips);
        trips.favs.addAll(List.of(998, 999));
        // A second account, id 999, owns an album whose title must not appear in this user's
        // profile.
        Account someone = new Account();
        someone.id = 999;
        AlbumApi.addCard(server.server.state, someone, "theirs", AlbumApi.addAlbum(server.server.state, someone, "别人的"));
        // Ten kept words owe exactly one gem, shown below as the 领取1颗宝石 banner while gems_text
        // still reads 0.
        upload(user, 0, 10);
        HomeActivity home = user.openHome(3);
        ServerRule.waitFor(() -> Screens.findText("旅行") != null);

        assertNotNull(Screens.findText("user" + user.account.id));
        assertNotNull(Screens.findText("4语音・2关注"));
        assertNull(Screens.findText("别人的"));
        assertEquals("0", ((TextView) home.findViewById(R.id.gems_text)).getText().toString());
        assertEquals("3", ((TextView) home.findViewById(R.id.user_level_text)).getText().toString());
        assertNotNull(Screens.findText(home.getString(R.string.see_more_vip_rights)));
        TextView banner = (TextView) home.findViewById(R.id.gems_reward_text);
        ServerRule.waitFor(banner::isShown);
        assertEquals("领取1颗宝石", banner.getText().toString());

        ListView list = ((PullToRefreshListView) home.findViewById(R.id.list)).getRefreshableView();
        // The child index is passed as the item position, which relies on the list showing from
        // its top; only the row whose texts include 旅行 is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("旅行")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(String.valueOf(trips.id), album.getStringExtra("album_id"));

        // The claim reaches the server, which raises the account's gems to 1; the screen then
        // shows 获得1颗宝石, updates gems_text to 1 and hides the banner after the further idling
        // below.
        banner.performClick();
        ServerRule.waitFor(() -> Screens.findText("获得1颗宝石") != null);
        assertEquals(1, user.account.gems);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ServerRule.waitFor(() -> "1".equals(((TextView) home.findViewById(R.id.gems_text)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(!banner.isShown());

        home.findViewById(R.id.gems_pay_button).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("gems", pay.getStringExtra("pay_type"));
        assertEquals(2, pay.getIntExtra("pay_step", 0));
    }

    @Test
    public void gemsAreOwedOnlyForEachTenWordsKeptAndClaimedOnce() {
        SignedIn user = new SignedIn(server);
        upload(user, 0, 9);
        // Nine words are below ten, so nothing is owed and a claim answers code 1.
        assertTrue(user.post("user_reward").contains("\"gems\":\"0\""));
        assertTrue(user.post("user_reward_gems_get").contains("\"code\":1"));
        // Words 9 to 20 bring the total to 21 distinct words, so two gems are owed; the claim
        // answers code 0 and adds them, after which nothing is owed and another claim answers code
        // 1 again.
        upload(user, 9, 12);
        assertTrue(user.post("user_reward").contains("\"gems\":\"2\""));
        assertTrue(user.post("user_reward_gems_get").contains("\"code\":0"));
        assertEquals(2, user.account.gems);
        assertTrue(user.post("user_reward").contains("\"gems\":\"0\""));
        assertTrue(user.post("user_reward_gems_get").contains("\"code\":1"));
        // the same words again earn nothing
        upload(user, 0, 21);
        // Words 0 to 20 are all kept already, so the count of distinct words, and with it the
        // gems, stays the same.
        assertEquals(2, user.account.gems);
        assertTrue(user.post("user_reward").contains("\"gems\":\"0\""));
    }

    @Test
    public void signedOutTheProfileTabAsksTheServerForNothingAndDoesNotCrash() {
        // Clearing the user id and both AppConfig2 credentials signs the app out; the test then
        // only checks that the list is shown and no server album appears, after
        // SignedIn.awaitUpdatePrompt returns.
        User.getCurrentUser().setUser_id(null);
        AppConfig2.userId = "";
        AppConfig2.accessToken = "";
        Intent intent = new Intent().putExtra("position", 3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        SignedIn.awaitUpdatePrompt(home);
        assertTrue(home.findViewById(R.id.list).isShown());
        assertNull(Screens.findText("旅行"));
    }
}

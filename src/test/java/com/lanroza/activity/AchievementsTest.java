/*
 * Robolectric tests that drive the achievements list, the poster screen and the share screen
 * against a local test server. Before each test, a fresh user is signed in through Accounts. The
 * app's WeChat API is wrapped in a proxy that records every sendReq before forwarding it, and the
 * real API is put back after the test. Tests change server state directly through State and
 * AlbumApi, open screens fully set up, and use waitFor to poll until loads settle.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import localserver.Account;
import localserver.AlbumApi;
import localserver.State;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.text;
import static com.lanroza.activity.Courses.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

/** Achievements and their gems, posters of a card or an achievement, an achievement's picture shared to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    /**
     * A local server for each test; its state st is read and changed directly by the tests.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private State st;
    private Account me;
    /**
     * The real API, which the proxy forwards to and which is restored after each test.
     */
    private IWXAPI weChat;
    /** The requests the app hands the WeChat SDK (which, with no WeChat app installed, sends them nowhere). */
    private final List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<>();

    @Before
    public void signedIn() {
        // addUser fills the one-element array with the new account and returns its token.
        Account[] out = new Account[1];
        String token = server.addUser("13900000121", "secret", out);
        me = out[0];
        Accounts.signIn(me, token);
        st = server.server.state;
        weChat = WytApplication.wxApi;
        // A dynamic proxy exposes the sendReq arguments without changing the app. Every call,
        // sendReq included, still reaches the real API.
        WytApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class }, (p, m, args) -> {
            if (m.getName().equals("sendReq")) sent.add((SendMessageToWX.Req) args[0]);
            return m.invoke(weChat, args);
        });
    }

    @After
    public void restoreWeChat() {
        WytApplication.wxApi = weChat;
    }

    /**
     * setup runs the activity through create, start, resume and visible, so its views exist and
     * their loading starts before the test looks.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so it
     * reflects the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The colour of the cover's bottom right corner, read from the picture the server made. */
    private int corner(String url) throws Exception {
        // The file is looked up in the server's files folder under the last path segment of the
        // URL.
        BufferedImage image = ImageIO.read(st.filesDir.resolve(url.substring(url.lastIndexOf('/') + 1)).toFile());
        // Alpha is forced to full so the colour compares with an opaque ColorDrawable colour.
        return image.getRGB(image.getWidth() - 1, image.getHeight() - 1) | 0xFF000000;
    }

    /** The same colour as the image loader's 16-bit pictures (RGB 565) show it. */
    private static boolean near(int shown, int colour) {
        // Checks the blue, green and red bytes in turn (shifts 0, 8 and 16), allowing 8 per
        // channel for the rounding RGB 565 can cause; alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((shown >> shift & 0xFF) - (colour >> shift & 0xFF)) > 8) return false;
        }
        return true;
    }

    /** The share request, valid as the SDK checks it, of a picture as wide as the view shared. */
    private void assertSharedPicture(SendMessageToWX.Req req, int scene, View shared) {
        assertEquals(scene, req.scene);
        // checkArgs is the SDK's own validation of the request.
        assertTrue(req.checkArgs());
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        // Only widths are compared: the shared bitmap must be as wide as the shared view is laid
        // out.
        assertEquals(shared.getWidth(), BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
    }

    @Test
    public void achievementsShowProgressAndGiveTheGemsOfEachStarOnce() {
        // Progress keys are the user id plus the achievement prefix. S at 60 and D at 1 give the
        // screen progress to show.
        AlbumApi.progress(st).put(me.id + ":S", 60);
        AlbumApi.progress(st).put(me.id + ":D", 1);
        List<Intent> gotGems = Accounts.listen("com.ralvelin.lanroza.USER_GET_GEMS");
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every media source reports a 1000 ms length so the reward sound can start, and each
        // created player's shadow is kept so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        MyAchievementActivity screen = open(MyAchievementActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.my_achievement_lst);
        // Waits for the six achievement rows to load from the server.
        waitFor(() -> list.getAdapter().getCount() == 6);
        View studied = row(list, 1);
        assertEquals("学无止境", ((TextView) studied.findViewById(R.id.achievement_txt)).getText().toString());
        // Row 1 is the S achievement at 60 of 200, with its gem badge and claim button shown; row
        // 2 has nothing to claim.
        assertEquals("60/200", ((TextView) studied.findViewById(R.id.achievement_progress_text)).getText().toString());
        assertEquals(View.VISIBLE, studied.findViewById(R.id.achievement_rank_text_baozhi).getVisibility());
        assertEquals(View.VISIBLE, studied.findViewById(R.id.claim_btn).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.claim_btn).getVisibility());

        studied.findViewById(R.id.claim_btn).performClick();
        waitFor(() -> screen.rewardPopup != null);
        // The server has updated the account object it shares with the test to 4 gems.
        assertEquals(4, me.gems);
        idle(500);
        assertTrue(Screens.allTexts().contains("获得4颗宝石"));
        // Exactly one USER_GET_GEMS broadcast was sent, and the first player created, the reward
        // sound, was started.
        assertEquals(1, gotGems.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        // The list reloads with nothing left to claim: the reply carries no rewards.
        waitFor(() -> row(list, 1).findViewById(R.id.claim_btn).getVisibility() == View.GONE);

        // Tapping row 1 opens the poster for that achievement, with type 1 and the S achievement
        // as the parcel.
        list.performItemClick(null, 1, 0);
        Intent poster = shadowOf(screen).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals(1, poster.getIntExtra("type", 0));
        assertEquals("S", ((Achievement) poster.getParcelableExtra("data")).prefix);

        // Raising S to 200 makes a new reward claimable on a fresh screen. Claiming it takes the
        // gems from 4 to 9, i.e. 5 more.
        AlbumApi.progress(st).put(me.id + ":S", 200);
        MyAchievementActivity again = open(MyAchievementActivity.class, new Intent());
        ListView rows = again.findViewById(R.id.my_achievement_lst);
        waitFor(() -> rows.getAdapter().getCount() == 6 && row(rows, 1).findViewById(R.id.claim_btn).getVisibility() == View.VISIBLE);
        row(rows, 1).findViewById(R.id.claim_btn).performClick();
        waitFor(() -> again.rewardPopup != null);
        assertEquals(9, me.gems);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardPosterTakesItsBarColourFromTheChosenCoverAndGoesToAChat() throws Exception {
        // A card parsed from its JSON form.
        UserVoiceCard card = new Gson().fromJson("{\"card_id\":\"1\",\"nickname\":\"Tom\",\"content\":\"Hello there\",\"source\":\"Film\"}", UserVoiceCard.class);
        PosterActivity poster = open(PosterActivity.class, new Intent().putExtra("type", 0).putExtra("data", card));
        assertEquals("Tom", text(poster, R.id.poster_tit));
        assertEquals("Hello there", text(poster, R.id.poster_tv1));
        RecyclerView covers = poster.findViewById(R.id.poster_cover_recyclerview);
        // The server supplies three covers.
        waitFor(() -> covers.getAdapter().getItemCount() == 3);
        View bar = poster.findViewById(R.id.poster_tit_V);
        // The expected bar colours are read from the server's own cover files, not from the view.
        int first = corner(poster.posterCovers.get(0).photo_large), second = corner(poster.posterCovers.get(1).photo_large);
        // The bar takes the first cover's corner colour before any tap.
        waitFor(() -> near(((ColorDrawable) bar.getBackground()).getColor(), first));
        idle(100);
        // Choosing the second cover recolours the bar to match that cover.
        covers.getChildAt(1).performClick();
        waitFor(() -> near(((ColorDrawable) bar.getBackground()).getColor(), second));
        assertEquals(View.VISIBLE, bar.getVisibility());

        poster.findViewById(R.id.poster_share).performClick();
        idle(100);
        // The share choice is found by its text in the open dialog, and its parent list receives
        // an item click at position 0.
        View chat = Screens.findText(poster.getString(R.string.share_to_wechat));
        ((ListView) chat.getParent()).performItemClick(chat, 0, 0);
        waitFor(() -> sent.size() == 1);
        // A chat share (the session scene) of an image as wide as the poster layout.
        assertSharedPicture(sent.get(0), SendMessageToWX.Req.WXSceneSession, poster.findViewById(R.id.poster_LL));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAchievementIsSharedAsItsOwnPictureToAChatAndTheTimeline() {
        // Built locally instead of loaded from the server: the D achievement at 12 of 30.
        Achievement done = new Achievement();
        done.prefix = "D";
        done.name = "持之以恒";
        done.desc = "连续学习的天数";
        done.count = 12;
        done.tasks = 30;
        PosterActivity poster = open(PosterActivity.class, new Intent().putExtra("type", 1).putExtra("data", done));
        idle(100);
        assertEquals("持之以恒", text(poster, R.id.poster_achievement_tit));
        // Achievement posters hide the title bar that card posters colour.
        assertEquals(View.GONE, poster.findViewById(R.id.poster_tit_V).getVisibility());
        poster.findViewById(R.id.poster_share).performClick();
        // The share button only starts ShareAchievementActivity, so the test opens it from the
        // started intent.
        ShareAchievementActivity share = open(ShareAchievementActivity.class, shadowOf(poster).getNextStartedActivity());
        // The headline, count and footer come from the D strings, with the count of 12 shown in
        // days.
        assertEquals(me.nickname + "\n" + share.getString(R.string.str_achievement_d_prefix_label), text(share, R.id.tv_headline));
        assertEquals("12 " + share.getString(R.string.str_day), text(share, R.id.tv_count));
        assertEquals(share.getString(R.string.str_achievement_d_suffix_label), text(share, R.id.tv_footer));

        View picture = share.findViewById(R.id.lin_capture_view);
        // Friends, then Moments (circle): two requests in that order, in the session and then the
        // timeline scene, each carrying the captured picture.
        share.findViewById(R.id.fl_wx_friends).performClick();
        waitFor(() -> sent.size() == 1);
        share.findViewById(R.id.fl_wx_circle).performClick();
        waitFor(() -> sent.size() == 2);
        assertSharedPicture(sent.get(0), SendMessageToWX.Req.WXSceneSession, picture);
        assertSharedPicture(sent.get(1), SendMessageToWX.Req.WXSceneTimeline, picture);
        // Tapping the background closes the share screen.
        share.findViewById(R.id.lin_bg).performClick();
        assertTrue(share.isFinishing());
    }
}

/*
 * Drives VoiceWallActivity under Robolectric against the local server that ServerRule provides,
 * with an author who posts cards and a second user signed in as the viewer. Each test builds the
 * activity, waits with waitFor until background loads settle, then idles the main looper so posted
 * UI work runs before assertions. Checks read the activity's own fields (cards, loading, hasMore,
 * listView, adapter) as well as on-screen text gathered by Screens. The three tests cover paging,
 * theme filtering and pull to refresh; playback in a row and the author's popup; and the
 * translations popup with paging, reporting and deletion.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.UserPhoto;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.Account;
import localserver.CardApi;
import localserver.PhotoApi;
import localserver.Reply;
import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class VoiceWallActivityTest {
    /**
     * JUnit makes a fresh test instance for each method, so each test gets a new ServerRule, and
     * the cards, files, accounts and feedback below live in that rule's server state.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private SignedIn author, user;

    /**
     * The author's nickname and three gems are what the profile popup later shows as 小明 and 3颗宝石.
     * Only user is signed into the app, so the wall is seen by someone other than the author.
     */
    @Before
    public void twoUsers() {
        author = new SignedIn(server);
        author.account.nickname = "小明";
        author.account.gender = "M";
        author.account.gems = 3;
        user = new SignedIn(server);
        Accounts.signIn(user.account, user.token);
    }

    /** A card of the author's on the wall, with a short audio file served by the server. */
    private CardApi.Card card(String theme, String content) {
        // Stores the audio bytes on the server and points the card at the file's URL, so the row's
        // play button has something to download. The card's duration field is set to 2.
        String audio = server.server.state.storeFile("card.mp3", new byte[256]);
        CardApi.Card card = Cards.card(server, author.account, content, false);
        card.themeId = theme;
        card.audio = server.server.state.fileUrl(audio);
        card.duration = 2;
        return card;
    }

    /**
     * Waits until exactly the given number of cards has loaded and no load is in flight, then
     * idles the main looper so rows are laid out. A test passes 20 when more cards exist than the
     * first page holds.
     */
    private static VoiceWallActivity open(int cards) {
        VoiceWallActivity wall = Robolectric.buildActivity(VoiceWallActivity.class).setup().get();
        waitFor(() -> wall.cards.size() == cards && !wall.loading);
        shadowOf(Looper.getMainLooper()).idle();
        return wall;
    }

    /** The cosine of the arrow's angle once its animation has run: 1 pointing down, -1 turned up. */
    private static float arrow(View icon) {
        // Runs the icon's current animation from start time 0 to 10000 ms, well past its end, so
        // the transformation is its final state. initialize supplies a size and parent size so
        // pivots relative to them resolve. m[0] is the matrix's scale-x term, which for a pure
        // rotation equals the cosine of the angle: 180 degrees gives -1, and 0 or 360 give 1.
        Animation turn = icon.getAnimation();
        turn.initialize(10, 10, 10, 10);
        turn.setStartTime(0);
        Transformation t = new Transformation();
        turn.getTransformation(10_000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        return m[0];
    }

    /**
     * ListView keeps child views only for visible rows, so an adapter position becomes a child
     * index by subtracting the first visible position. Position 0 on an unscrolled list is child
     * 0.
     */
    private static View row(VoiceWallActivity wall, int position) {
        ListView list = wall.listView;
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void theWallPagesByLastIdShowsATheme_andRefreshes() {
        // 25 theme-1 cards are posted, then one theme-2 card. 旅行1, posted last, comes first, so
        // the wall lists newest first, and its first page holds 20 of the 26 cards.
        for (int i = 1; i <= 25; i++) {
            card("1", "问候" + i);
        }
        card("2", "旅行1");
        VoiceWallActivity wall = open(20);
        assertEquals("旅行1", wall.cards.get(0).content);
        assertTrue(Screens.allTexts().contains("问候25"));

        // the end of the list asks for the cards after the last one shown
        wall.listView.setSelection(19);
        // Selecting row 19, the last of the first page, loads the remaining six for 26 in all. The
        // oldest card, 问候1, ends up last, and hasMore turns false because nothing is left.
        waitFor(() -> wall.cards.size() == 26 && !wall.loading);
        assertEquals("问候1", wall.cards.get(25).content);
        assertFalse(wall.hasMore);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs the scroll, the back-to-top button is visible. Clicking it returns
        // the list to position 0 and hides the button again.
        assertEquals(View.VISIBLE, wall.backToTopView.getVisibility());
        wall.backToTopView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, wall.listView.getFirstVisiblePosition());
        assertEquals(View.GONE, wall.backToTopView.getVisibility());

        // the title drops down the themes, its arrows turned up until it closes
        wall.findViewById(R.id.voice_wall_LL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1f, arrow(wall.arrowIcon), 0.01);
        assertTrue(Screens.allTexts().containsAll(List.of("全部卡片", "热门团体", "热点事件", "时间", "人物")));
        ListView themes = (ListView) Screens.findById(R.id.wall_theme_list);
        // Clicks position 2 of the theme list, 热点事件, without a row view. The wall reloads with
        // only theme-2 cards, so just 旅行1 remains; the title takes the theme's name, and both
        // icons end at cosine 1.
        themes.performItemClick(null, 2, 2);
        waitFor(() -> wall.cards.size() == 1 && !wall.loading);
        assertEquals("热点事件", ((TextView) wall.findViewById(R.id.voice_wall_head_tittv)).getText().toString());
        assertEquals(1f, arrow(wall.arrowIcon), 0.01);
        assertEquals(1f, arrow(wall.titleIcon), 0.01);

        // pulled down, it shows what was posted since
        card("2", "旅行2");
        // Setting the refresh view refreshing starts the reload. The newly posted 旅行2 then heads
        // the two-card theme-2 list.
        wall.refreshView.setRefreshing(true);
        waitFor(() -> wall.cards.size() == 2 && !wall.loading);
        assertEquals("旅行2", wall.cards.get(0).content);
        // Advancing the looper by a second lets the posted work that ends refreshing run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wall.refreshView.isRefreshing());
    }

    @Test
    public void aCardPlaysInItsRow_theAuthorsPopupShowsThePhotos() {
        CardApi.Card card = card("1", "早上好");
        String photo = server.server.state.fileUrl("p.png");
        // Registers one photo owned by the author, so the profile popup's photo button has an item
        // to open.
        PhotoApi.photos(server.server.state).add(Reply.map("photo_id", "1", "thumb", photo, "photo", photo, "uid", String.valueOf(author.account.id)));
        ActivityController<VoiceWallActivity> controller = Robolectric.buildActivity(VoiceWallActivity.class).setup();
        VoiceWallActivity wall = controller.get();
        waitFor(() -> wall.cards.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The wall downloads a card's audio into tempDir under the last path segment of its URL.
        // Registering 2000 ms of media info for that path gives ShadowMediaPlayer a known length
        // for the source.
        File audio = new File(wall.tempDir, card.audio.substring(card.audio.lastIndexOf('/') + 1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // Play first fetches the file. After 1.1 s of looper time the progress reads 00:01/. After
        // two more seconds the 2000 ms clip has ended, the progress is back to 00:00/, and the
        // temporary folder is removed.
        row(wall, 0).findViewById(R.id.play_button).performClick();
        waitFor(audio::exists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> "00:01/".equals(((TextView) row(wall, 0).findViewById(R.id.play_progress)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !wall.tempDir.exists());
        assertEquals("00:00/", ((TextView) row(wall, 0).findViewById(R.id.play_progress)).getText().toString());

        // The avatar opens the author's popup with nickname and gem count. Its photo button starts
        // OriginalPhotoActivity with type 3 and the author's photos as parcelable UserPhoto items,
        // the first with the p.png URL.
        row(wall, 0).findViewById(R.id.profile_avatar).performClick();
        waitFor(() -> Screens.allTexts().contains("3颗宝石"));
        assertTrue(Screens.allTexts().contains("小明"));
        Screens.findById(R.id.view_photos).performClick();
        waitFor(() -> shadowOf(wall).peekNextStartedActivity() != null);
        Intent photos = shadowOf(wall).getNextStartedActivity();
        assertEquals(OriginalPhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(3, photos.getIntExtra("type", 0));
        ArrayList<UserPhoto> list = photos.getParcelableArrayListExtra("content");
        assertEquals(server.server.state.fileUrl("p.png"), list.get(0).photo);

        // a second play leaves a file that closing the wall removes
        row(wall, 0).findViewById(R.id.play_button).performClick();
        waitFor(audio::exists);
        // Destroying through the controller, while a downloaded file is still in tempDir, is what
        // removes the folder.
        controller.pause().stop().destroy();
        assertFalse(wall.tempDir.exists());
    }

    @Test
    public void theTranslationsPopupListsPagesTakesOnesOwnAndReports() {
        CardApi.Card card = card("1", "早上好");
        // one translation a user: 21 others have translated it
        for (int i = 1; i <= 21; i++) {
            Account[] translator = new Account[1];
            // addUser writes the new account into translator[0]. The phone numbers run from
            // 13910000001 to 13910000021, so each translator is a separate user.
            server.addUser("139" + (10000000 + i), "secret", translator);
            CardApi.Trans t = new CardApi.Trans();
            t.id = 100 + i;
            t.uid = translator[0].id;
            t.content = "译文" + i;
            // Edit times step one millisecond apart, starting about a minute ago, so translator 21
            // is the newest and 译文1 the oldest.
            t.editTime = System.currentTimeMillis() - 60_000 + i;
            // trans is keyed by uid, so a second translation by the same user would replace the
            // first.
            card.trans.put(t.uid, t);
        }
        VoiceWallActivity wall = open(1);
        row(wall, 0).findViewById(R.id.view_trans).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The count of 21 comes from the card itself, before the popup loads any translations.
        assertTrue(Screens.allTexts().contains("查看21条翻译"));
        // others' translations show once the user has given one
        Screens.findById(R.id.trans_count_view).performClick();
        // Before the user has translated, opening the list shows only the empty text 还没有翻译.
        waitFor(() -> Screens.allTexts().contains("还没有翻译"));

        TextView input = (TextView) Screens.findById(R.id.translation_input);
        input.setText("Good morning");
        Screens.findById(R.id.submit_translation).performClick();
        // The activity's adapter field is a VoiceWallState. Its translations, loading flag,
        // translationList and translationAdapter back the popup.
        VoiceWallActivity.VoiceWallState state = wall.adapter;
        // the first page (newest first), then the next as its end shows
        waitFor(() -> state.translations.size() == 22 && !state.loading);
        assertEquals("Good morning", state.translations.get(0).content);
        assertEquals("译文1", state.translations.get(21).content);

        // Long-pressing position 21 (译文1, the oldest) opens the report menu. The forward string
        // only locates the menu's ListView. Clicking its position 1 files feedback with obj_type
        // 3, sub_type 4 and that translation's tr_id as obj_id.
        state.translationList.getOnItemLongClickListener().onItemLongClick(state.translationList, null, 21, 21);
        shadowOf(Looper.getMainLooper()).idle();
        View reason = Screens.findText(wall.getString(R.string.forward));
        ((ListView) reason.getParent()).performItemClick(reason, 1, 1);
        // bucket returns the server's feedback list, created with ArrayList::new on first use, so
        // the wait sees entries the server adds later.
        List<Map<String, String>> feedback = server.server.state.bucket("feedback", ArrayList::new);
        waitFor(() -> feedback.size() == 1);
        assertEquals("3", feedback.get(0).get("obj_type"));
        assertEquals("4", feedback.get(0).get("sub_type"));
        assertEquals(state.translations.get(21).tr_id, feedback.get(0).get("obj_id"));

        // the user's own translation has a delete button
        state.translationAdapter.getView(0, null, state.translationList).findViewById(R.id.delete_translation).performClick();
        // without one of the user's own, the others are hidden again
        waitFor(() -> state.translations.isEmpty() && !state.loading);
        // The other translations disappear from the screen, yet the card still holds all 21, so
        // only the user's view is emptied.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Screens.allTexts().contains("译文1"));
        assertEquals(21, card.trans.size());
    }
}

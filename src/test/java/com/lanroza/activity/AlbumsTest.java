/*
 * These Robolectric tests drive the album screens against the local server held by ServerRule.
 * Each test seeds albums and cards straight into the server state through AlbumApi, opens a screen
 * with a built intent, and clicks its views. It then checks both what the screen shows and what
 * the server state holds. Loads are asynchronous, so any check that waits on a server round trip
 * is polled through waitFor, and delayed finishes are reached by idling the main looper. The
 * @Before step makes two accounts and signs in as the second, so `me` owns the albums the chooser
 * lists and `other` plays another user.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.CardTheme;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.AlbumApi;
import localserver.AlbumApi.Album;
import localserver.CardApi.Card;
import localserver.State;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static com.lanroza.activity.Accounts.text;
import static com.lanroza.activity.Courses.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

/** Albums: the chooser, browsing one, creating and editing one with a tag, the choicest and theme cards. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The server's shared state: tests add albums and cards to it directly and later assert on the
     * same objects the server changed.
     */
    private State st;
    private Account me, other;

    @Before
    public void signedIn() {
        // addUser hands back the created account through this one-slot array, which both calls
        // reuse, so `other` has to be read before the second call overwrites out[0].
        Account[] out = new Account[1];
        server.addUser("13900000111", "secret", out);
        other = out[0];
        // Only the second account's token is kept, so every screen opened in these tests runs as
        // `me`.
        String token = server.addUser("13900000112", "secret", out);
        me = out[0];
        Accounts.signIn(me, token);
        st = server.server.state;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through creation up to a resumed, visible state before
        // returning it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The chooser for this card, its albums loaded. */
    private static ListView chooser(CardAlbumActivity[] out, Intent intent, int albums) {
        // out is an out-parameter so the caller gets the activity as well as the list; calling
        // again with the same array replaces the earlier chooser, as later tests do.
        out[0] = open(CardAlbumActivity.class, intent);
        ListView list = out[0].findViewById(R.id.list);
        // Polls until the adapter reports exactly `albums` rows, which is how callers know the
        // album list has come back from the server.
        waitFor(() -> list.getAdapter().getCount() == albums);
        return list;
    }

    private static String row(ListView list, int position, int id) {
        // getView is called with no convertView, so a fresh row is built even when the ListView
        // has not laid that position out yet.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int string) {
        return Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(string));
    }

    /** Scrolls the list to its last row (more pages load as it gets there). */
    private static boolean scrolledToEnd(AbsListView list) {
        // Calls the list's registered scroll listener directly with the visible range ending at
        // the last item, which is what makes the screen ask for its next page. It returns true so
        // it can sit inside a waitFor condition, re-firing the scroll on each poll until the rest
        // of the condition holds.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
        return true;
    }

    @Test
    public void aNewCardGoesIntoTheChosenAlbumAndIsPosted() {
        // The chooser lists the later-added album first: the row checks below find the second
        // album at position 0 and this one at position 1.
        Album trips = AlbumApi.addAlbum(st, me, "旅行");
        AlbumApi.addAlbum(st, me, "电影");
        Card card = AlbumApi.addCard(st, me, "Hello", null);
        // Drafts are set both on the server account and on the locally cached user, so the test
        // can see both fall to 0 once the card is posted.
        me.drafts = 1;
        User.getCurrentUser().setDrafts(1);
        List<Intent> added = Accounts.listen("com.ralvelin.lanroza.ADDTO_ALBUM");
        CardAlbumActivity[] chooser = new CardAlbumActivity[1];
        // Type 1 with only a card_id adds a card that is in no album yet, so neither album counts
        // it.
        ListView list = chooser(chooser, new Intent().putExtra("type", 1).putExtra("card_id", String.valueOf(card.id)), 2);
        assertEquals("电影", row(list, 0, R.id.album_title));
        assertEquals("0语音", row(list, 1, R.id.count));

        // The help button opens a dialog whose text starts with the album_info string; its quit
        // button dismisses it, after which no view with that id is found.
        chooser[0].findViewById(R.id.help_btn).performClick();
        assertTrue(Screens.allTexts().stream().anyMatch(t -> t.startsWith(context().getString(R.string.album_info))));
        Screens.findById(R.id.quite_btn).performClick();
        assertEquals(null, Screens.findById(R.id.quite_btn));
        chooser[0].findViewById(R.id.create_album).performClick();
        assertEquals(CreateAlbumActivity.class.getName(), shadowOf(chooser[0]).getNextStartedActivity().getComponent().getClassName());

        // Position 1 is the first-added album, so the card is filed there, posted, and `me`'s
        // draft count drops. The album title then goes out in the ADD_TO_ALBUM broadcast, and the
        // chooser reports RESULT_OK.
        list.performItemClick(null, 1, 1);
        waitFor(() -> added.size() == 1);
        assertEquals("旅行", added.get(0).getStringExtra("title"));
        assertEquals(String.valueOf(trips.id), card.albumId);
        assertEquals("posted", card.status);
        assertEquals(List.of(card.id), trips.cards);
        assertEquals(0, me.drafts);
        assertEquals(0, User.getCurrentUser().getDrafts());
        assertTrue(shows(chooser[0], R.string.add_success));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser[0]).getResultCode());
        // The chooser finishes only after a delay; idling 1500 ms of main-looper time lets that
        // delayed finish run.
        idle(1500);
        assertTrue(chooser[0].isFinishing());
    }

    @Test
    public void anAddLeavesAFiledCardWhereItIsAMoveTakesItAndADraftWaitsForTheWall() {
        Album a = AlbumApi.addAlbum(st, me, "A");
        Album b = AlbumApi.addAlbum(st, me, "B");
        Card card = AlbumApi.addCard(st, me, "Filed", a);
        CardAlbumActivity[] chooser = new CardAlbumActivity[1];
        // The album button of the card's screen: a move, from the album it is in.
        ListView list = chooser(chooser, new Intent().putExtra("type", 0).putExtra("card_id", String.valueOf(card.id))
                .putExtra("album_id", card.albumId), 2);
        // Position 1 is A, the album the card is already in, so the chooser refuses with a message
        // instead of moving it.
        list.performItemClick(null, 1, 1);
        assertTrue(shows(chooser[0], R.string.already_in_this_album));
        // Position 0 is B: the move takes the card out of A's card list and puts it in B's.
        list.performItemClick(null, 0, 0);
        waitFor(() -> card.albumId.equals(String.valueOf(b.id)));
        assertEquals(List.of(), a.cards);
        assertEquals(List.of(card.id), b.cards);

        // Reopened as a type 1 add for a card that is already filed, the server refuses the
        // request. The card stays in B.
        list = chooser(chooser, new Intent().putExtra("type", 1).putExtra("card_id", String.valueOf(card.id)), 2);
        list.performItemClick(null, 1, 1);
        waitFor(() -> shows(chooser[0], R.string.add_to_album_failed));
        assertEquals(String.valueOf(b.id), card.albumId);

        // Drafts published from their screen (type 5): the first goes on the wall, the next one waits 10 minutes.
        for (String text : new String[] { "First", "Second" }) {
            // Each pass makes a fresh unfiled card and files it into A (position 1) from a type 5
            // chooser.
            Card draft = AlbumApi.addCard(st, me, text, null);
            chooser(chooser, new Intent().putExtra("type", 5).putExtra("card_id", String.valueOf(draft.id)), 2).performItemClick(null, 1, 1);
            // The first draft is posted and gets the add-success message; the second comes within
            // the wait and gets the ten-minute notice. It stays a draft but is still filed in A.
            String said = text.equals("First") ? context().getString(R.string.add_success) : "每隔10分钟可贴一张卡片到语音墙";
            waitFor(() -> Screens.texts(chooser[0].getWindow().getDecorView()).contains(said));
            assertEquals(String.valueOf(a.id), draft.albumId);
            assertEquals(text.equals("First") ? "posted" : "draft", draft.status);
        }
    }

    @Test
    public void myAlbumsOpenAChatAboutOneWithCards() {
        // The album with a card is added first, so it sits at position 1. The empty album added
        // after it is at position 0.
        AlbumApi.addCard(st, me, "Hi", AlbumApi.addAlbum(st, me, "Full"));
        AlbumApi.addAlbum(st, me, "Empty");
        // The card owner is built from JSON carrying `other`'s id, which becomes the chat's
        // recipient.
        UserVoiceCard theirs = new Gson().fromJson("{\"uid\":\"" + other.id + "\",\"nickname\":\"Tom\",\"avatar\":\"a.png\"}", UserVoiceCard.class);
        CardAlbumActivity[] chooser = new CardAlbumActivity[1];
        // Type 2 shares an album into a chat, so the create-album button is hidden.
        ListView list = chooser(chooser, new Intent().putExtra("type", 2).putExtra("content", theirs), 2);
        assertEquals(View.GONE, chooser[0].findViewById(R.id.create_album).getVisibility());
        // Picking the empty album shows a notice and starts no activity.
        list.performItemClick(null, 0, 0);
        assertTrue(Screens.texts(chooser[0].getWindow().getDecorView()).contains("该专辑下没有发布的语音卡片"));
        assertEquals(null, shadowOf(chooser[0]).getNextStartedActivity());
        // Picking the album with a card opens a private chat with from 4. The album is the
        // content, and the recipient's id and nickname come from the card owner.
        list.performItemClick(null, 1, 1);
        Intent chat = shadowOf(chooser[0]).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(4, chat.getIntExtra("from", 0));
        assertEquals("Full", ((CardAlbum) chat.getParcelableExtra("content")).title);
        assertEquals(String.valueOf(other.id), chat.getStringExtra("user_id"));
        assertEquals("Tom", chat.getStringExtra("nickname"));

        // Type 3 passes a CardAlbum holding only the owner uid, so the chat gets that id and an
        // empty nickname.
        CardAlbum album = new CardAlbum();
        album.uid = String.valueOf(other.id);
        list = chooser(chooser, new Intent().putExtra("type", 3).putExtra("content", album), 2);
        list.performItemClick(null, 1, 1);
        chat = shadowOf(chooser[0]).getNextStartedActivity();
        assertEquals(String.valueOf(other.id), chat.getStringExtra("user_id"));
        assertEquals("", chat.getStringExtra("nickname"));
    }

    @Test
    public void anAlbumShowsItsCardsAPageAtATimeAndIsFollowedAndTalkedAbout() {
        Album album = AlbumApi.addAlbum(st, other, "Songs");
        // 25 cards are more than the screen loads at once, so it has to page to show them all.
        for (int i = 0; i < 25; i++) AlbumApi.addCard(st, other, "card" + i, album);
        // Seeds the current user's preference file with a chat uid list that includes `other`'s id
        // before the screen opens.
        context().getSharedPreferences(AppConfig2.userId + "_card_info_save", Context.MODE_PRIVATE).edit()
                .putString("card_chat_uids", "7," + other.id).apply();
        AlbumActivity screen = open(AlbumActivity.class, new Intent().putExtra("album_id", String.valueOf(album.id)));
        // Keeps firing the end-of-list scroll until all 25 cards have arrived and no load is in
        // flight.
        waitFor(() -> scrolledToEnd(screen.listView) && screen.cards.size() == 25 && !screen.loading);
        assertEquals("Songs", text(screen, R.id.tv_title));
        // The count line is matched with one or more spaces around the separator, so only the two
        // numbers are pinned.
        assertTrue(text(screen, R.id.tv_count).matches("25 语音 +· +0 关注 "));
        // Newest first: card24 is at the top and card0 last, and the distinct-id count shows that
        // paging added no duplicates.
        assertEquals("card24", screen.cards.get(0).content);
        assertEquals("card0", screen.cards.get(24).content);
        assertEquals(25, screen.cards.stream().map(c -> c.card_id).distinct().count());
        // The loading footer is hidden once the last page is in.
        assertEquals(View.GONE, screen.footerView.getVisibility());

        // The favorite button toggles: the first click adds `me` to album.favs and the count shows
        // 1, and the second click removes it again.
        screen.findViewById(R.id.tv_favorite).performClick();
        waitFor(() -> text(screen, R.id.tv_count).endsWith("1 关注 "));
        assertTrue(album.favs.contains(me.id));
        assertEquals(screen.getString(R.string.fav), text(screen, R.id.tv_favorite));
        screen.findViewById(R.id.tv_favorite).performClick();
        waitFor(() -> text(screen, R.id.tv_count).endsWith("0 关注 "));
        assertTrue(album.favs.isEmpty());

        screen.findViewById(R.id.tv_msg).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // Chats started from the album screen carry from 5, unlike the chooser's 4.
        assertEquals(5, chat.getIntExtra("from", 0));
        assertEquals(String.valueOf(other.id), chat.getStringExtra("user_id"));
        assertEquals("Songs", ((CardAlbum) chat.getParcelableExtra("content")).title);
        // Position 1 maps to cards.get(0), so the list has one header row at position 0.
        screen.listView.performItemClick(null, 1, 0);
        assertEquals(screen.cards.get(0).card_id, shadowOf(screen).getNextStartedActivity().getStringExtra("card_id"));
    }

    @Test
    public void theOwnerDeletesAnAlbumOnlyWhenConfirmingAndTheListsFollow() {
        Album album = AlbumApi.addAlbum(st, me, "Mine");
        Card card = AlbumApi.addCard(st, me, "kept", album);
        List<Intent> changed = Accounts.listen("com.ralvelin.lanroza.EDIT_ALBUM");
        AlbumActivity screen = open(AlbumActivity.class, new Intent().putExtra("album_id", String.valueOf(album.id)));
        waitFor(() -> screen.cards.size() == 1);
        // On the owner's own album the favorite button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_favorite).getVisibility());
        screen.findViewById(R.id.actionbar_menu_delete).performClick();
        // The neutral button closes the dialog without deleting, so the screen stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.actionbar_menu_delete).performClick();
        // The positive button deletes the album on the server and sets its card's album id back to
        // "0". It also sends one EDIT_ALBUM broadcast, and the screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertFalse(AlbumApi.albums(st).containsKey(album.id));
        assertEquals("0", card.albumId);
        waitFor(() -> changed.size() == 1);

        // Opening the deleted album shows a not-found notice, and the screen finishes after a
        // delay.
        AlbumActivity gone = open(AlbumActivity.class, new Intent().putExtra("album_id", String.valueOf(album.id)));
        waitFor(() -> Screens.texts(gone.getWindow().getDecorView()).contains("此专辑已不存在！"));
        idle(1000);
        assertTrue(gone.isFinishing());
    }

    @Test
    public void anAlbumIsCreatedWithCoverAndTagThenEdited() throws Exception {
        CardAlbumActivity[] chooser = new CardAlbumActivity[1];
        // The chooser is opened with no albums so the test can later see it pick up the new one.
        ListView albums = chooser(chooser, new Intent().putExtra("type", 1).putExtra("card_id", "1"), 0);
        List<Intent> added = Accounts.listen("com.ralvelin.lanroza.ADD_ALBUM");
        ActivityController<CreateAlbumActivity> controller = Robolectric.buildActivity(CreateAlbumActivity.class).setup();
        CreateAlbumActivity create = controller.get();
        // Saving with no title shows the must-input prompt and creates nothing.
        create.findViewById(R.id.right_btn).performClick();
        assertTrue(shows(create, R.string.must_input_album_title));

        // The cover tap starts SelectPhotoActivity for a single photo.
        create.findViewById(R.id.album_cover_iv).performClick();
        Intent picker = shadowOf(create).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("num", 0));
        // The picker is not run. Instead a four-byte file's path goes into
        // AppConfig2.pendingPaths, and pausing and resuming makes the create screen take it as the
        // cover and hide the add-cover hint.
        File photo = File.createTempFile("cover", ".png");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
        AppConfig2.pendingPaths.add(photo.getPath());
        controller.pause().resume();
        assertEquals(View.GONE, create.findViewById(R.id.add_cover_tv).getVisibility());

        // Tags are picked in a screen started for result. The test opens AlbumTagsActivity with
        // that intent, taps the second tag of the second group, confirms, and hands the result
        // back through receiveResult.
        create.findViewById(R.id.add_tags_RL).performClick();
        ShadowActivity.IntentForResult forTags = shadowOf(create).getNextStartedActivityForResult();
        AlbumTagsActivity tags = open(AlbumTagsActivity.class, forTags.intent);
        ListView groups = tags.findViewById(R.id.listview_album_tags);
        waitFor(() -> groups.getAdapter().getCount() == 2);
        // A short idle lets the list lay out its child rows before getChildAt reads them.
        idle(100);
        TagFlowLayout themes = groups.getChildAt(1).findViewById(R.id.tfl_album_tags);
        assertEquals(3, themes.getChildCount());
        themes.getChildAt(1).performClick();
        tags.findViewById(R.id.button_appbar_right).performClick();
        assertTrue(tags.isFinishing());
        shadowOf(create).receiveResult(forTags.intent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        assertEquals("歌曲", text(create, R.id.add_tags_tv));

        Accounts.type(create, R.id.album_name_et, "My songs");
        create.findViewById(R.id.right_btn).performClick();
        waitFor(() -> added.size() == 1);
        assertTrue(create.isFinishing());
        Album album = AlbumApi.albums(st).values().iterator().next();
        assertEquals("My songs", album.title);
        assertEquals("歌曲", album.tags);
        assertEquals(me.id, album.uid);
        // The stored cover is found by the last path segment of the album's cover URL under the
        // server's filesDir, and its bytes must match the written file.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(st.filesDir.resolve(album.cover.substring(album.cover.lastIndexOf('/') + 1))));
        // The chooser opened at the start now lists the new album.
        waitFor(() -> albums.getAdapter().getCount() == 1);

        List<Intent> edited = Accounts.listen("com.ralvelin.lanroza.EDIT_ALBUM");
        AlbumActivity screen = open(AlbumActivity.class, new Intent().putExtra("album_id", String.valueOf(album.id)));
        waitFor(() -> text(screen, R.id.tv_title).equals("My songs"));
        screen.findViewById(R.id.actionbar_menu_edit).performClick();
        // The edit button starts CreateAlbumActivity filled with the album's title and tag. Saving
        // renames the album in place, so the server still holds one album.
        CreateAlbumActivity edit = open(CreateAlbumActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("My songs", text(edit, R.id.album_name_et));
        assertEquals("歌曲", text(edit, R.id.add_tags_tv));
        Accounts.type(edit, R.id.album_name_et, "Our songs");
        edit.findViewById(R.id.right_btn).performClick();
        waitFor(() -> edited.size() == 1);
        assertEquals(1, AlbumApi.albums(st).size());
        waitFor(() -> text(screen, R.id.tv_title).equals("Our songs"));
    }

    @Test
    public void theChoicestCardsComeTwentyAPageByLikeTimeAndAThemeHasItsRules() {
        Album album = AlbumApi.addAlbum(st, other, "Liked");
        for (int i = 0; i < 25; i++) {
            Card card = AlbumApi.addCard(st, other, "liked" + i, album);
            // Like times are (1_700_000_000 + i) * 1000 ms, so liked24 is the latest like and
            // liked0 the earliest, at 1_700_000_000_000 ms.
            card.likes.put(me.id, (1_700_000_000L + i) * 1000);
        }
        // This card has no like from `me` and is the only one with theme "2".
        AlbumApi.addCard(st, other, "not liked", album).themeId = "2";
        // Type 6 lists the cards `me` likes, latest like first.
        ChoicestAlbumActivity choicest = open(ChoicestAlbumActivity.class, new Intent().putExtra("type", 6));
        ListView list = choicest.findViewById(R.id.main_card_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        waitFor(() -> scrolledToEnd(list) && !choicest.hasMore);
        assertEquals(choicest.getString(R.string.title_choicest_album), text(choicest, R.id.activity_title));
        // 26 rows are the 25 liked cards plus one extra row wrapped around the list; the unliked
        // card is not among them.
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("liked24", row(list, 0, R.id.card_content));
        assertEquals("liked0", row(list, 24, R.id.card_content));
        // lastTime is the paging cursor: the last card's like time in seconds with three decimals.
        // liked0's 1_700_000_000_000 ms gives 1700000000.000.
        assertEquals("1700000000.000", choicest.lastTime);

        CardTheme theme = new CardTheme();
        theme.theme_id = "2";
        theme.theme_name = "热点事件";
        // Type 5 with a CardTheme lists that theme's cards, so only the unliked card shows, plus
        // the extra row.
        ChoicestAlbumActivity themed = open(ChoicestAlbumActivity.class, new Intent().putExtra("type", 5).putExtra("content", theme));
        ListView cards = themed.findViewById(R.id.main_card_list);
        waitFor(() -> cards.getAdapter().getCount() > 1);
        waitFor(() -> scrolledToEnd(cards) && !themed.hasMore);
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals("not liked", row(cards, 0, R.id.card_content));
        assertEquals("热点事件", text(themed, R.id.activity_title));
        // The right button opens a rules dialog whose text starts with the r03 string; the close
        // view removes it.
        themed.findViewById(R.id.right_button).performClick();
        assertTrue(((TextView) Screens.findById(R.id.rules_text)).getText().toString().startsWith(themed.getString(R.string.r03)));
        Screens.findById(R.id.close_view).performClick();
        assertEquals(null, Screens.findById(R.id.rules_text));
    }
}

/*
 * Exercises WordDetailActivity on top of the Words helper, which signs a user in and fills the
 * local word table. A ShadowMediaPlayer create listener collects every player the screen makes.
 * Screens open either from a parcelable WordBook row with open or, in the first test, through
 * SearchWordActivity's detail button. Tests cover: the dictionary title with lesson sentence clips
 * and a voice card; uploading marked words with the word-star and level popups; automatic and
 * manual feedback with the original-form editor; and the intents of the translation and practice
 * buttons. Server state is read under its monitor and copied out, since the server can change it
 * while the test checks.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.WordBook;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.CardApi;
import localserver.HomeApi;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static com.lanroza.activity.Courses.idle;
import static com.lanroza.activity.Words.table;
import static com.lanroza.activity.Words.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;
import static testutil.SignedIn.map;

@RunWith(RobolectricTestRunner.class)
public class WordDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Words user;
    /** Every MediaPlayer made from now on: the players' and the reward sound's. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void signedIn() {
        user = new Words(server);
        // Registered before any screen is built, so the list also catches players made later, such
        // as the reward sound's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The word as the word book passes it: its row and what the dictionary holds for it (nothing here). */
    private static WordDetailActivity open(String text) {
        // The row gets text and word set to the same value, language "1", type "0" and an empty
        // original form. The detail screen receives it under "detail" with type 0.
        WordBook book = new WordBook();
        book.text = book.word = text;
        book.lang = "1";
        book.type = "0";
        book.another = "";
        return Robolectric.buildActivity(WordDetailActivity.class, new Intent(context(), WordDetailActivity.class)
                .putExtra("detail", book).putExtra("type", 0)).setup().get();
    }

    /**
     * Matches players by data source, with both sides built through DataSource.toDataSource, so a
     * path string finds the player that opened it. The AssertionError names any path that no
     * player opened.
     */
    private ShadowMediaPlayer playing(String source) {
        for (ShadowMediaPlayer p : players) {
            if (DataSource.toDataSource(source).equals(p.getDataSource())) return p;
        }
        throw new AssertionError("nothing opened " + source);
    }

    /**
     * Copies the feedback bucket under the state's lock, so the caller can index a snapshot while
     * the server keeps appending.
     */
    private List<Map<String, String>> feedback() {
        synchronized (server.server.state) {
            return new ArrayList<>(server.server.state.<List<Map<String, String>>>bucket("feedback", ArrayList::new));
        }
    }

    /** Clicks an entry of the dialog on top (the feedback menu). */
    private static void pick(String item) {
        // Takes the row's position from its ListView, so the click hits the named entry whatever
        // order the menu uses. idle(10) then runs what the click posted.
        View row = Screens.findText(item);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle(10);
    }

    @Test
    public void showsTheDictionaryMeaningFinishedSentencesWithTheirClipsAndTheWordsVoiceCard() {
        // Of the three sentences, only the first both contains hello and has 1 as its last
        // argument, which is the single sentence row expected below. The lesson row gives its
        // clips course 7 and the file lesson_1.wav.
        word("hello", 0, 1, 100);
        Words.sentence("1", "Hello, how are you?", "1");
        Words.sentence("2", "Hello again, Tom.", "0");
        Words.sentence("3", "Nice to meet you.", "1");
        table(AppConfig2.getLessonTableDef()).insertRow(map("lesson_id", 1, "course_id", 7, "lang", 1,
                "audio", "http://127.0.0.1/files/lesson_1.wav", "title", "问候", "guide_audio", "", "guide_text", ""));
        // Amy posts two cards, and only the second contains Hello. Its source, text and nickname
        // make up the voice card text checked below.
        Account[] amy = new Account[1];
        server.addUser("13900000931", "secret", amy);
        amy[0].nickname = "Amy";
        Cards.card(server, amy[0], "A good book.", false);
        CardApi.Card hello = Cards.card(server, amy[0], "Hello, I like the book.", false);
        hello.source = "英语入门";
        hello.audio = server.server.state.fileUrl("hello.mp3");

        SearchWordActivity search = Words.search("hello");
        Words.rowView(search.findViewById(R.id.listView), 0).findViewById(R.id.detailButton).performClick();
        // The detail screen is built from the intent the search screen started, so it receives
        // exactly what the search list passes.
        ActivityController<WordDetailActivity> controller = Robolectric.buildActivity(WordDetailActivity.class,
                Words.started(search, WordDetailActivity.class)).setup();
        WordDetailActivity detail = controller.get();
        ListView list = detail.findViewById(R.id.listview_basic_json);
        Words.rowView(list, 0);
        String title = ((TextView) detail.findViewById(R.id.wordTitle)).getText().toString();
        assertEquals("hello\n英[həˈləʊ]    美[hɛˈlo]\nint. 你好；喂", title);
        // The adapter holds two rows besides the sentence rows, so count minus 2 gives the number
        // of sentences. Row 1 is the one sentence.
        assertEquals("only the finished sentence that holds the word", 1, list.getAdapter().getCount() - 2);
        View row = Words.rowView(list, 1);
        assertEquals("Hello, how are you?", ((TextView) row.findViewById(R.id.voiceText)).getText().toString());

        // the sentence plays its clip of the lesson file, 0.2 s to 1.8 s
        row.findViewById(R.id.listened_item_play_v).performClick();
        idle(300);
        // The lesson file is expected under audioPath, then the user id, then course 7. It is
        // playing after 300 ms, and after 2000 ms more it is paused at a position from 1800 up to
        // 1900 ms.
        ShadowMediaPlayer clip = playing(AppConfig2.audioPath + user.account.id + "/7/lesson_1.wav");
        assertEquals(ShadowMediaPlayer.State.STARTED, clip.getState());
        idle(2000);
        assertEquals(ShadowMediaPlayer.State.PAUSED, clip.getState());
        assertTrue(clip.getCurrentPositionRaw() >= 1800 && clip.getCurrentPositionRaw() < 1900);

        // the first voice card of the word, with its audio
        TextView card = detail.findViewById(R.id.guidePlayText);
        // The voice card loads after the screen does, hence the wait until it is shown. The play
        // button's tag holds the audio path its player is given.
        waitFor(card::isShown);
        assertEquals("英语入门\nHello, I like the book.\nAmy", card.getText().toString());
        View play = detail.findViewById(R.id.btnPlaySentence);
        play.performClick();
        idle(100);
        ShadowMediaPlayer voice = playing((String) play.getTag());
        assertEquals(ShadowMediaPlayer.State.STARTED, voice.getState());

        // leaving the screen frees both players
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, clip.getState());
        assertEquals(ShadowMediaPlayer.State.END, voice.getState());
    }

    @Test
    public void aWordMarkedWhileTheUploadIsUnderwayIsLeftPending() throws InterruptedException {
        word("hello", 0, 1, 100);
        WordDetailActivity detail = open("hello");
        detail.findViewById(R.id.textWordBook).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the server has the upload; its reply waits for the main thread
        for (int i = 0; i < 500 && !uploaded("hello"); i++) {
            Thread.sleep(20);
        }
        // zebra is added while hello's reply is still held. When hello's upload flag turns 1,
        // zebra must be the only pending row, so a row written mid-upload is not counted as sent.
        word("zebra", 0, 0, 300);
        waitFor(() -> "1".equals(Words.row("hello").get("upload")));
        assertEquals(1, Words.pending().size());
        assertEquals("zebra", Words.pending().get(0).get("text"));
    }

    private boolean uploaded(String text) {
        synchronized (server.server.state) {
            // The server's rows for this user under "w" are keyed by word text.
            return HomeApi.rows(server.server.state, user.account, "w").containsKey(text);
        }
    }

    @Test
    public void markingQueuesTheWordUploadsEveryPendingRowAndShowsWhatWasEarned() {
        word("hello", 0, 1, 100);
        // hello plus four more pending words make five rows. Marking uploads all of them, and that
        // upload earns the first word star.
        for (String w : new String[] { "apple", "book", "card", "voice" }) word(w, 0, 0, 200);
        // Accounts.listen collects broadcasts with the given action, so the test can read what the
        // screen sent.
        List<Intent> typeSent = Accounts.listen("com.ralvelin.lanroza.UPDATE_WORD_TYPE");
        List<Intent> levelSent = Accounts.listen("com.ralvelin.lanroza.UPDATE_USER_LEVEL_ACHIEVEMENT");
        WordDetailActivity detail = open("hello");
        TextView label = detail.findViewById(R.id.textWordBook);
        assertEquals(detail.getString(R.string.lotter_categorize), label.getText().toString());

        label.performClick();
        // clickOnItem(1) sets type 1 in the table and changes the label at once. The type
        // broadcast carries 1 and the WordBook. By the time the level broadcast arrives, no row is
        // pending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Map<String, Object> row = Words.row("hello");
        assertEquals("1", row.get("type"));
        assertEquals(detail.getString(R.string.lotter_categorize_2), label.getText().toString());
        waitFor(() -> !levelSent.isEmpty());
        assertEquals(1, typeSent.get(0).getIntExtra("type", -1));
        assertEquals("hello", ((WordBook) typeSent.get(0).getParcelableExtra("content")).text);
        assertTrue("all five rows went up", Words.pending().isEmpty());

        // five words earn the first word star: its popup, the reward sound, the flag saved
        waitFor(() -> Screens.findById(R.id.wordText) != null);
        assertEquals(detail.getString(R.string.congratulations_ABWB), ((TextView) Screens.findById(R.id.wordText)).getText().toString());
        // A second later the popup shows level2 and a player has started, the reward sound. After
        // 2.6 s more the popup is gone, and W1 is saved on the server.
        idle(1000);
        assertTrue(Screens.findById(R.id.level2).isShown());
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        idle(2600);
        assertEquals(null, Screens.findById(R.id.wordText));
        waitFor(() -> flags().contains("W1"));

        // the next mark: the star was seen, so the level it brought shows
        label.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> Screens.findById(R.id.levelText) != null);
        // This mark picks type 2. The level popup shows 1, and after 3.6 s the server records L1.
        assertEquals("1", ((TextView) Screens.findById(R.id.levelText)).getText().toString());
        idle(3600);
        waitFor(() -> flags().contains("L1"));
        assertEquals("2", Words.row("hello").get("type"));
    }

    private Set<String> flags() {
        // Copies the user's flag set under the lock. A user with no entry in the map gets an empty
        // set.
        synchronized (server.server.state) {
            return new HashSet<>(server.server.state.<Map<Integer, Set<String>>>bucket("achievement_flags", HashMap::new)
                    .getOrDefault(user.account.id, new HashSet<>()));
        }
    }

    @Test
    public void aWordWithoutMeaningIsReportedAndTakesAnOriginalFormFromTheDictionary() {
        // The dictionary has no meaning for Went, so opening it files feedback with info Went-
        // 缺少释义[AUTO] and adds the word to explainedWords. Opening it again files nothing.
        word("Went", 0, 1, 100);
        List<Intent> original = Accounts.listen("com.ralvelin.lanroza.UPDATE_WORD_ORIGINAL");
        WordDetailActivity detail = open("Went");
        waitFor(() -> AppConfig2.explainedWords.contains("Went"));
        assertEquals("Went- 缺少释义[AUTO]", feedback().get(0).get("info"));
        open("Went");
        idle(500);
        assertEquals("reported automatically once a word", 1, feedback().size());

        // by hand, once a screen
        View more = detail.findViewById(R.id.wordFeedback);
        assertTrue(more.isShown());
        more.performClick();
        idle(10);
        // The first manual report thanks the user and adds a second feedback. A repeat on the same
        // screen only shows the already-thanked text, and half a second later the count is still
        // two.
        pick(detail.getString(R.string.word_menu_feedback));
        waitFor(() -> Screens.allTexts().contains(detail.getString(R.string.feedback_thanks)));
        assertEquals("Went - 缺少释义", feedback().get(1).get("info"));
        more.performClick();
        idle(10);
        pick(detail.getString(R.string.word_menu_feedback));
        assertTrue(Screens.allTexts().contains(detail.getString(R.string.feedback_thanks_already)));
        idle(500);
        assertEquals(2, feedback().size());

        // the original form, looked up in lower case, queued for sync like the other editors
        more.performClick();
        idle(10);
        pick(detail.getString(R.string.word_menu_add_original));
        EditText input = (EditText) Screens.findById(R.id.input_ABWB);
        // The editor starts with the word itself. Submitting Book stores it in another with upload
        // reset to 0, the title shows Book's dictionary entry, and the feedback button hides. The
        // original-form broadcast carries the row with from 0.
        assertEquals("Went", input.getText().toString());
        input.setText("Book");
        Screens.findById(R.id.submitButton).performClick();
        idle(10);
        Map<String, Object> row = Words.row("Went");
        assertEquals("Book", row.get("another"));
        assertEquals("0", row.get("upload"));
        assertEquals("Book\n英[bʊk]    美[bʊk]\nn. 书；本子 v. 预订", ((TextView) detail.findViewById(R.id.wordTitle)).getText().toString());
        assertFalse(more.isShown());
        assertEquals("Book", ((WordBook) original.get(0).getParcelableExtra("data")).another);
        assertEquals(0, original.get(0).getIntExtra("from", -1));
    }

    @Test
    public void translationSourcesAndPracticeOpenTheirScreens() {
        WordDetailActivity detail = open("hello");
        // Each of the four source buttons opens DocumentActivity in trans mode with the word, lang
        // 1 and its own index, 0 to 3, as from. Practice opens InteractionActivity at type 1, step
        // 1.
        int[] sources = { R.id.fab_1, R.id.fab_2, R.id.fab_3, R.id.fab_4 };
        for (int i = 0; i < sources.length; i++) {
            detail.findViewById(sources[i]).performClick();
            Intent trans = Words.started(detail, DocumentActivity.class);
            assertEquals("trans", trans.getStringExtra("type"));
            assertEquals("hello", trans.getStringExtra("content"));
            assertEquals(i, trans.getIntExtra("from", -1));
            assertEquals("1", trans.getStringExtra("lang"));
        }
        detail.findViewById(R.id.btnWordPractice).performClick();
        Intent practice = Words.started(detail, InteractionActivity.class);
        assertEquals(1, practice.getIntExtra("type", 0));
        assertEquals(1, practice.getIntExtra("step", 0));
        assertEquals("hello", practice.getStringExtra("content"));
    }
}

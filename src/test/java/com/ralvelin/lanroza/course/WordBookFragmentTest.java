/*
 * Tests the word book tab (position 1) on a tall screen (h1500dp), so the rows the assertions read
 * are laid out. userWithWords puts two words on the server and two in the local table, one still
 * to be sent. The tab must merge them under date headers, newest first, and switch to the 生词本
 * view. The second test runs the dictionary update twice: first for the bundled language, then as
 * a whole-file download for a second language. PreloadedDatabase.fileName is a static the download
 * changes, so the @After sets it back to 1.db3 for later tests.
 */
package com.ralvelin.lanroza.course;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnera.AppConfig2;

import com.flyco.tablayout.CommonTabLayout;
import com.lanroza.activity.HomeActivity;
import com.lanroza.activity.SearchWordActivity;
import com.lanroza.activity.WordDetailActivity;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.PreloadedDatabase;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.WordBook;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class WordBookFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Epoch seconds exactly one day apart (1767312000 - 1767225600 = 86400); headers are compared
     * through day(), which uses the default time zone, rather than as fixed strings.
     */
    private static final long JAN_1 = 1767225600L, JAN_2 = 1767312000L;

    @After
    public void bundledDictionary() {
        PreloadedDatabase.fileName = "1.db3";
    }

    private static String day(long seconds) {
        // Date takes milliseconds, hence the factor 1000; the pattern must match the list's date
        // headers.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    private static List<String> shown(HomeActivity home) {
        // Each read first runs the main looper for 50 ms so pending list updates reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return Screens.texts(home.findViewById(R.id.word_list));
    }

    /** The date headers and words the list shows, in order. */
    private static List<String> words(HomeActivity home) {
        List<String> texts = shown(home);
        // removeAll drops every occurrence of the search box and row button labels, so a label
        // repeated on each row goes too and only headers and words remain.
        texts.removeAll(Arrays.asList("搜索单词", "详情", "编辑"));
        return texts;
    }

    private static void tap(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Screens.findText(text).performClick();
    }

    private static View row(HomeActivity home, String word) {
        ListView list = (ListView) home.findViewById(R.id.word_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(word)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + word);
    }

    /** A user whose word book holds words sent from another phone (kept on the server) and two on this phone, one not yet sent. */
    private static SignedIn userWithWords(ServerRule server) {
        SignedIn user = new SignedIn(server);
        // On the server: book of type 0 at JAN_1 and river of type 2, with another text rivers, at
        // JAN_2.
        user.post("data_upload", "t", "w", "data", "[{\"word\":\"book\",\"type\":\"0\",\"lang\":\"1\",\"time\":" + JAN_1 + "},"
                + "{\"word\":\"river\",\"type\":\"2\",\"lang\":\"1\",\"another\":\"rivers\",\"time\":" + JAN_2 + "}]");
        DatabaseHelper words = user.table(AppConfig2.getWordTableDef());
        // apple has upload 0 (still to be sent) and desk has upload 1 (already sent); both keep
        // their own update_time as their day.
        words.insertRow(SignedIn.map("text", "apple", "lang", 1, "type", 0, "upload", 0, "update_time", JAN_2));
        words.insertRow(SignedIn.map("text", "desk", "lang", 1, "type", 0, "upload", 1, "update_time", JAN_1));
        return user;
    }

    @Test
    public void theWordBookDownloadsTheUsersWordsGroupsThemByDayAndAddsOpensAndSearchesWords() throws Exception {
        SignedIn user = userWithWords(server);
        HomeActivity home = user.openHome(1);
        ServerRule.waitFor(() -> shown(home).contains("book"));

        long today = System.currentTimeMillis() / 1000;
        // The downloaded book is listed under today's header, then the local words under their
        // update_time days, apple (JAN_2) before desk (JAN_1); river, of type 2, is not in this
        // view.
        assertEquals("[" + day(today) + ", book, " + day(JAN_2) + ", apple, " + day(JAN_1) + ", desk]", words(home).toString());
        home.findViewById(R.id.type_title).performClick();
        tap("生词本");
        // The 生词本 view shows only the type 2 word, by its another text rivers, also under today.
        assertEquals("[" + day(today) + ", rivers]", words(home).toString());
        home.findViewById(R.id.type_title).performClick();
        tap("我的单词");

        home.findViewById(R.id.add_button).performClick();
        // a later second than "book"'s upload, so the newest-first order is not a tie
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        ((EditText) Screens.findById(R.id.word_input)).setText("lamp");
        Screens.findById(R.id.confirm_button).performClick();
        // Only the first four entries are compared: lamp now sits above book under today's header.
        assertEquals("[" + day(today) + ", lamp, book, " + day(JAN_2) + "]", words(home).subList(0, 4).toString());
        DatabaseHelper words = user.table(AppConfig2.getWordTableDef());
        Map<String, Object> lamp = words.selectTwoFields(SignedIn.map("text", "lamp"), "text", null).get(0);
        // A word added on the phone is stored with type 0 and upload 0, waiting to be sent.
        assertEquals("[0, 0]", "[" + lamp.get("type") + ", " + lamp.get("upload") + "]");
        // the tab tapped again reads the book again
        words.insertRow(SignedIn.map("text", "cup", "lang", 1, "type", 0, "upload", 1, "update_time", JAN_1 + 60));
        ((CommonTabLayout) home.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        // cup's update_time is 60 s after desk's, so it lists first under the JAN_1 header once
        // the tab reads the table again.
        assertEquals("[" + day(today) + ", lamp, book, " + day(JAN_2) + ", apple, " + day(JAN_1) + ", cup, desk]", words(home).toString());

        row(home, "book").findViewById(R.id.detail_button).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the row's WordBook as a parcelable, checked by its text.
        assertEquals("book", ((WordBook) detail.getParcelableExtra("detail")).text);
        Screens.findById(R.id.search_box).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchWordActivity.class.getName(), search.getComponent().getClassName());
        // Search opens for the current language, passed as the string "1".
        assertEquals("1", search.getStringExtra("lang"));
    }

    @Test
    public void theDictionaryTakesTheServersNewerWordsAndANewLanguageDownloadsItsWholeFile() {
        SignedIn user = userWithWords(server);
        HomeActivity home = user.openHome(1);
        // Storage write permission is granted before any update tap, so the app's permission check
        // passes when the dictionary file is written.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServerRule.waitFor(() -> shown(home).contains("book"));
        View update = home.findViewById(R.id.update_button);
        // The update button appears only after the check against the server, so the test polls
        // until it is shown.
        ServerRule.waitFor(update::isShown);
        assertTrue(Screens.texts(update).contains("更新词典"));

        update.performClick();
        ServerRule.waitFor(() -> Screens.findText("更新完成") != null);
        View book = row(home, "book");
        // After the update, tapping the word's front shows its meaning from the refreshed
        // dictionary, n. 书；本子.
        book.findViewById(R.id.word_front).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Screens.texts(book).contains("n. 书；本子"));

        // Switching to 日语 (language 2) brings a 词典有更新（ offer; tapping it downloads 2.db3 into the
        // data directory and makes it the current dictionary file.
        home.findViewById(R.id.lang_title).performClick();
        tap("日语");
        ServerRule.waitFor(() -> Screens.texts(update).toString().contains("词典有更新（"));
        update.performClick();
        File dictionary = new File(PreloadedDatabase.dataDir, "2.db3");
        ServerRule.waitFor(() -> Screens.findText("词典下载完成") != null);
        assertEquals("2.db3", PreloadedDatabase.fileName);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dictionary.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT ex_cn FROM Word WHERE word = ?", new String[] { "ねこ" });
        assertTrue(cursor.moveToFirst());
        assertEquals("n. 猫", cursor.getString(0));
        cursor.close();
        db.close();
        // The prefs for language 2, named AppConfig2.prefsPrefix plus "_2", must hold version 1
        // under localVersionKey after the download.
        assertEquals(1, home.getSharedPreferences(AppConfig2.prefsPrefix + "_2", 0).getInt(AppConfig2.localVersionKey, 0));
    }
}

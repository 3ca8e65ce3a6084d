/*
 * Robolectric tests for the word search screen, run against the local server that ServerRule
 * provides. The first test seeds 100 words that contain "book", plus "Books" and "apple". It
 * searches "book" and pages through the results with the footer. It then flips the newest match,
 * sets its original form, and checks the stored row, the broadcast and the detail screen. The
 * second test checks that a blank query only raises the input warning.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.WordBook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Words.rowView;
import static com.lanroza.activity.Words.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchWordActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void matchesPageByHundredFlipToTheDictionaryAndTakeAnOriginalForm() {
        new Words(server);
        // The rows are written straight into the Word table in one transaction, so all 100 commit
        // together; their update_time runs from 1000 to 1099, older than every other seeded word.
        SQLiteDatabase db = Words.table(AppConfig2.getWordTableDef()).openDatabase();
        db.beginTransaction();
        for (int i = 0; i < 100; i++) db.execSQL("INSERT INTO Word (text, lang, type, upload, update_time) VALUES (?, 1, 0, 1, ?)", new Object[] { "bookmark" + i, 1000 + i });
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        // "Books" at 5000 is the newest word that contains "book". "apple" at 6000 is newer but
        // does not match, so it must stay out of the results. That makes 101 matches in all.
        word("Books", 2, 1, 5000);
        word("apple", 0, 1, 6000);
        // The list collects each broadcast with this action; it is read only after the main looper
        // has been idled.
        List<Intent> original = Accounts.listen("com.ralvelin.lanroza.UPDATE_WORD_ORIGINAL");

        SearchWordActivity search = Words.search("book");
        ListView list = search.findViewById(R.id.listView);
        View more = search.findViewById(R.id.clickable);
        // The first page holds 100 of the 101 matches, and the footer view adds one to the count.
        assertEquals("a full page and the footer", 101, list.getCount());
        assertTrue(more.isShown());
        more.performClick();
        // The one remaining match joins the 100. The hidden footer is still counted, giving 101 +
        // 1 = 102.
        assertEquals(102, list.getCount());
        assertTrue(!more.isShown());

        // newest first; "Books" is in no dictionary entry as it is, so its back says so
        View row = rowView(list, 0);
        assertEquals("Books", ((TextView) row.findViewById(R.id.word)).getText().toString());
        // Tapping the front of the row turns it to its back, where the explanation is shown.
        row.findViewById(R.id.frontLayout).performClick();
        TextView back = row.findViewById(R.id.explanation);
        assertEquals("(暂无释义)", back.getText().toString());

        // the original form is looked up in lower case and queued for sync
        row.findViewById(R.id.editButton).performClick();
        EditText input = (EditText) Screens.findById(R.id.editInput);
        assertEquals("Books", input.getText().toString());
        // The capital and the trailing space are deliberate: the row is expected to store "Book"
        // trimmed, while the word itself stays "Books".
        input.setText("Book ");
        Screens.findById(R.id.confirmButton).performClick();
        // The edit's database write and its broadcast are posted to the main looper, so they are
        // drained before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> stored = Words.row("Books");
        assertEquals("Book", stored.get("another"));
        // The upload flag was seeded as 1 and must now read "0".
        assertEquals("0", stored.get("upload"));
        assertEquals("n. 书；本子 v. 预订", back.getText().toString());
        // Only the first collected broadcast is inspected; it carries from = 1 and the edited
        // WordBook.
        assertEquals(1, original.get(0).getIntExtra("from", 0));
        assertEquals("Book", ((WordBook) original.get(0).getParcelableExtra("data")).another);

        // detail opens the word screen with the dictionary's phonetics
        rowView(list, 0).findViewById(R.id.detailButton).performClick();
        // Words.started returns the intent the search screen started for WordDetailActivity. Its
        // parcel keeps the word as typed but takes the phonetics from the original form.
        WordBook detail = Words.started(search, WordDetailActivity.class).getParcelableExtra("detail");
        assertEquals("bʊk", detail.ps);
        assertEquals("Books", detail.word);
    }

    @Test
    public void aBlankSearchOnlyWarns() {
        new Words(server);
        word("apple", 0, 1, 1);
        SearchWordActivity search = Words.search(" ");
        // Ten milliseconds of main looper time let the posted warning reach the screen before the
        // list count and texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1, ((ListView) search.findViewById(R.id.listView)).getCount());
        assertTrue(Screens.allTexts().contains(search.getString(R.string.must_input_word)));
    }
}

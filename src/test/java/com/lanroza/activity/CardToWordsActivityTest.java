/*
 * Tests that a long press on a card's text opens a word picker that splits the text into words.
 * Saving a picked word stores it in the local word book in the card's language, and the server
 * binds it to the card. The Words helper seeds a lower-case "hello" first, and bound reads the
 * server's word-to-card map, so the test can check a case-insensitive match too.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.ralvelin.lanroza.model.WordBook;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CardToWordsActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Set<String> bound(String word) {
        // Reads under the state's lock because the server updates this bucket from its own thread;
        // the result is null until the word has been bound.
        synchronized (server.server.state) {
            return server.server.state.<Map<String, Set<String>>>bucket("word_card_binds", HashMap::new).get(word);
        }
    }

    @Test
    public void aCardsLongPressSplitsItsTextAndAPickedWordIsSavedInTheCardsLanguageAndBound() {
        new Words(server);
        Words.word("hello", 0, 1, 100);
        List<Intent> added = Accounts.listen("com.ralvelin.lanroza.ADD_WORD");
        VoiceCardDetailActivity cardScreen = Robolectric.buildActivity(VoiceCardDetailActivity.class,
                new Intent(context(), VoiceCardDetailActivity.class).putExtra("card_id", "w9")).setup().get();
        // The card is replaced after setup with mixed Japanese and English text and lang "2"; the
        // long press then starts the word screen with it.
        cardScreen.card = new Gson().fromJson("{card_id: 'w9', content: 'ねこ と いぬ, Hello!', lang: '2'}", UserVoiceCard.class);
        cardScreen.findViewById(R.id.user_card_content).performLongClick();
        CardToWordsActivity words = Robolectric.buildActivity(CardToWordsActivity.class,
                Words.started(cardScreen, CardToWordsActivity.class)).setup().get();

        TagFlowLayout tags = words.findViewById(R.id.tags);
        // Splitting drops the comma and the exclamation mark, leaving four words.
        String[] expected = { "ねこ", "と", "いぬ", "Hello" };
        assertEquals(expected.length, tags.getChildCount());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], ((TextView) tags.getChildAt(i)).getText().toString());
        tags.getChildAt(0).performClick();
        assertEquals("ねこ", ((TextView) words.findViewById(R.id.word)).getText().toString());
        words.findViewById(R.id.save_btn).performClick();
        // The new row takes the card's language "2" and is marked as not uploaded.
        assertEquals("2", Words.row("ねこ").get("lang"));
        assertEquals("0", Words.row("ねこ").get("upload"));
        waitFor(() -> bound("ねこ") != null);
        assertTrue(bound("ねこ").contains("w9"));
        // Idling delivers the ADD_WORD broadcast before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ねこ", ((WordBook) added.get(0).getParcelableExtra("content")).text);

        // a word the book holds in another case is not added twice, but still bound to the card
        tags.getChildAt(3).performClick();
        words.findViewById(R.id.save_btn).performClick();
        waitFor(() -> bound("hello") != null);
        // No capitalised row is created, and the existing row keeps its own language "1"; the
        // added list still holds only the first broadcast.
        assertEquals(null, Words.row("Hello"));
        assertEquals("1", Words.row("hello").get("lang"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, added.size());
    }
}

/*
 * Drives the grammar-notes screen end to end against the local test server. It seeds one course of
 * 21 noted sentences for the signed-in user and opens the notes from the first settings row. It
 * then checks paging, the note popup's favourite toggle and the count the settings row shows
 * afterwards. The settings screen starts the notes screen for a result, so the test carries that
 * started intent forward and hands the result back by hand. Server state is seeded before any
 * screen is built.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class UserGrammarActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Finds the favourite label in whatever window holds it, so it only works while a note's popup
     * is open.
     */
    private static String label() {
        return ((TextView) Screens.findById(R.id.favorite_label)).getText().toString();
    }

    @Test
    public void notesPageByTwentyAndAFavouriteMovesTheCountSettingsShows() {
        // The helper is built with the server rule, and its account's id is the key the enrolment
        // below is stored under.
        Words user = new Words(server);
        // a course the user keeps, with 21 sentences carrying a grammar note
        JsonArray sentences = new JsonArray();
        // Sentence ids 901 to 921 keep each note distinct. Numbering from 1 lets the assertions
        // name the first and the last note: 语法1 and 语法21.
        for (int i = 1; i <= 21; i++) {
            JsonObject grammar = new JsonObject(), sentence = new JsonObject();
            grammar.addProperty("grammar_title", "语法" + i);
            grammar.addProperty("grammar_detail", "说明" + i);
            sentence.addProperty("sentence_id", String.valueOf(900 + i));
            sentence.addProperty("content", "Sentence " + i + ".");
            sentence.add("grammar", grammar);
            sentences.add(sentence);
        }
        JsonObject lesson = new JsonObject(), course = new JsonObject();
        lesson.addProperty("lesson_id", "90");
        lesson.addProperty("title", "第一课");
        lesson.add("sentences", sentences);
        course.addProperty("course_id", "90");
        course.addProperty("name", "语法课");
        course.add("lessons", new JsonArray());
        course.getAsJsonArray("lessons").add(lesson);
        // The seeded course and the user's course list are changed together under the state's
        // lock, so anything else reading the state under that lock never sees the course without
        // its enrolment.
        synchronized (server.server.state) {
            server.server.state.seed.getAsJsonArray("courses").add(course);
            server.server.state.<Map<Integer, List<String>>>bucket("user_courses", TreeMap::new).put(user.account.id, new ArrayList<>(List.of("90")));
        }

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.lv_main_list);
        // Row 0 of the settings list opens the grammar notes and later shows their favourite
        // count.
        rows.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        UserGrammarActivity grammar = Robolectric.buildActivity(UserGrammarActivity.class, opened.intent).setup().get();
        ListView list = ((PullToRefreshListView) grammar.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        // With notes paged by twenty, the first count of 21 is twenty notes plus one more row.
        waitFor(() -> list.getCount() == 21);
        View first = Words.rowView(list, 0);
        assertEquals("语法1|Sentence 1.|语法课 | 第一课", String.join("|", Screens.texts(first)));
        // Building row 20, the last position, makes the list ask for the next page. That page
        // holds only the 21st note, so the count rises by one and row 20 then shows 语法21.
        Words.rowView(list, 20);
        waitFor(() -> list.getCount() == 22);
        assertEquals("语法21", ((TextView) Words.rowView(list, 20).findViewById(R.id.grammar_title)).getText().toString());

        // a note's popup: the favourite toggle
        list.performItemClick(Words.rowView(list, 0), 0, 0);
        assertEquals("说明1", ((TextView) Screens.findById(R.id.popup_hint)).getText().toString());
        assertEquals(grammar.getString(R.string.copy_add_favorite), label());
        Screens.findById(R.id.favorite_layout).performClick();
        waitFor(() -> label().equals(grammar.getString(R.string.copy_remove_favorite)));
        // The favourite is counted twice: in the app's cached user and on the server's account.
        assertEquals(1, User.getCurrentUser().getGp_count());
        assertEquals(1, user.account.gpCount);

        // closed, page 1 is read again and the note shows as a favourite
        Screens.findById(R.id.close_popup).performClick();
        // Closing the popup reloads page 1, so the count falls back from 22 to 21.
        waitFor(() -> list.getCount() == 21);
        list.performItemClick(Words.rowView(list, 0), 0, 0);
        assertEquals(grammar.getString(R.string.copy_remove_favorite), label());
        Screens.findById(R.id.close_popup).performClick();

        // back to the settings, which redraw the count
        grammar.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(grammar).getResultCode());
        // Robolectric does not deliver the result by itself. Handing it to the settings screen is
        // what makes it redraw row 0 with the count of 1.
        shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, null);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_secondary_txt)).getText().toString());
    }
}

package com.lanroza.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.ValueHolder;
import com.ralvelin.lanroza.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SignedIn.map;

/** A signed-in user whose word book, finished lessons and server state the word screens read. */
class Words {
    final ServerRule server;
    final Account account;
    final String token;

    Words(ServerRule server) {
        this.server = server;
        Account[] out = new Account[1];
        token = server.addUser("139" + (10000000 + server.server.state.users.size()), "secret", out);
        account = out[0];
        Accounts.signIn(account, token);
        AppConfig2.explainedWords.clear();
        new DatabaseHelper(context(), AppConfig2.dbName, null, 1).createTables();
        // every source the players open (lesson files, card URLs, the reward sound) lasts 4 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    static DatabaseHelper table(ValueHolder schema) {
        return new DatabaseHelper(context(), AppConfig2.dbName, null, 1, schema);
    }

    /** A word book row of language 1. */
    static void word(String text, int type, int upload, long time) {
        table(AppConfig2.getWordTableDef()).insertRow(map("text", text, "lang", 1, "type", type, "upload", upload, "update_time", time));
    }

    /** The word book row of this text, as the app reads it (strings), or null. */
    static Map<String, Object> row(String text) {
        List<Map<String, Object>> rows = table(AppConfig2.getWordTableDef()).selectTwoFields(map("text", text), "text", null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A sentence of lesson 1 (0.2 s to 1.8 s of its audio), finished ("1") or not. */
    static void sentence(String id, String content, String finished) {
        table(AppConfig2.getContentTableDef()).insertRow(map("sentence_id", id, "lesson_id", 1, "lang", 1, "content", content,
                "start", "00:00:00.200", "end", "00:00:01.800", "finished", finished));
    }

    static List<Map<String, Object>> pending() {
        return table(AppConfig2.getWordTableDef()).selectTwoFields(map("upload", 0), "upload", null);
    }

    /** The search screen after the user typed the text and pressed the search key. */
    static SearchWordActivity search(String text) {
        SearchWordActivity search = Robolectric.buildActivity(SearchWordActivity.class,
                new Intent(context(), SearchWordActivity.class).putExtra("lang", "1")).setup().get();
        EditText box = search.findViewById(R.id.editText);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    /** Row i of a list (header rows counted), scrolled to and laid out as the list shows it. */
    static View rowView(ListView list, int i) {
        list.setSelection(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** The activity the screen started next, checked by class. */
    static Intent started(Activity from, Class<?> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

}

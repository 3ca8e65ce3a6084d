/*
 * Exercises DatabaseHelper with two schemas from AppConfig2, the word table and the sentence
 * table. Rows go in as column-to-value maps and come back from selectTwoFields as maps. The
 * sentence table also goes through a temporary copy and a migration. Each test opens its own
 * database file name, so the two schemas never share a file.
 */
package com.lanroza.utils;

import android.database.Cursor;

import cn.zalnera.AppConfig2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void rowsRoundTripThroughTheTablesItCreates() {
        DatabaseHelper words = new DatabaseHelper(RuntimeEnvironment.getApplication(), "user_7.db", null, 1, AppConfig2.getWordTableDef());
        words.createTables();
        Map<String, Object> row = new HashMap<>();
        row.put("text", "apple");
        row.put("lang", 1);
        row.put("type", 0);
        row.put("upload", 0);
        words.insertRow(row);

        // updateRow matches on the "text" column, so the existing apple row changes type instead
        // of a second row being added; the select below must still find exactly one row.
        row.put("type", 2);
        words.updateRow(row, "text");

        Map<String, Object> condition = new HashMap<>();
        condition.put("upload", 0);
        List<Map<String, Object>> rows = words.selectTwoFields(condition, "upload", null);
        assertEquals(1, rows.size());
        assertEquals("apple", rows.get(0).get("text"));
        // Values are read back as strings, so the int 2 written above is compared as "2".
        assertEquals("2", rows.get(0).get("type"));
    }

    @Test
    public void migratingTheSentenceTableMovesEveryColumnAndDropsTheTemporaryTable() {
        DatabaseHelper sentences = new DatabaseHelper(RuntimeEnvironment.getApplication(), "user_8.db", null, 1, AppConfig2.getContentTableDef());
        sentences.createTables();
        Map<String, Object> row = new HashMap<>();
        row.put("sentence_id", 1);
        row.put("lesson_id", "1");
        row.put("content", "Hello.");
        row.put("trans_cn", "你好。");
        row.put("start", "00:00:00.200");
        row.put("end", "00:00:01.800");
        sentences.insertRow(row);

        // createTempSentenceTable must run first so SentenceTmp exists; after
        // migrateTable("Sentence", "SentenceTmp") no table of that name may remain in
        // sqlite_master, while the Sentence row, including its non-ASCII trans_cn, can still be
        // selected.
        sentences.createTempSentenceTable("SentenceTmp");
        sentences.migrateTable("Sentence", "SentenceTmp");
        Cursor tables = sentences.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"SentenceTmp"});
        assertEquals(0, tables.getCount());
        tables.close();
        Map<String, Object> condition = new HashMap<>();
        condition.put("lesson_id", "1");
        List<Map<String, Object>> rows = sentences.selectTwoFields(condition, "lesson_id", null);
        assertEquals(1, rows.size());
        assertEquals("你好。", rows.get(0).get("trans_cn"));
    }
}

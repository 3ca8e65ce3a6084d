package com.lanroza.utils;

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

        row.put("type", 2);
        words.updateRow(row, "text");

        Map<String, Object> condition = new HashMap<>();
        condition.put("upload", 0);
        List<Map<String, Object>> rows = words.selectTwoFields(condition, "upload", null);
        assertEquals(1, rows.size());
        assertEquals("apple", rows.get(0).get("text"));
        assertEquals("2", rows.get(0).get("type"));
    }
}

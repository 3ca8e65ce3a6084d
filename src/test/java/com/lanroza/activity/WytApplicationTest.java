package com.lanroza.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import cn.zalnera.AppConfig2;

import com.lanroza.utils.PreloadedDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WytApplicationTest {

    @Test
    public void startInstallsTheDictionaryAndSetsUpTheApp() {
        WytApplication app = (WytApplication) RuntimeEnvironment.getApplication();
        File dictionary = new File(PreloadedDatabase.dataDir, PreloadedDatabase.fileName);
        assertTrue(dictionary.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dictionary.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT ex_cn FROM Word WHERE word = ?", new String[]{"hello"});
        assertTrue(cursor.moveToFirst());
        cursor.close();
        db.close();
        assertTrue(AppConfig2.audioPath.endsWith("/audio/"));
        assertNotNull(WytApplication.wxApi);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, WytApplication.screenWidth);
    }
}

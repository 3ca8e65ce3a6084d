/*
 * Checks, under Robolectric, what the already created application leaves behind at startup and how
 * its foreground check reads process importance. The startup checks cover four things: the
 * dictionary database file under PreloadedDatabase.dataDir is present and queryable,
 * AppConfig2.audioPath ends in /audio/, the static wxApi field is set and screenWidth equals the
 * display width. No screen is launched; each test reads the application Robolectric made for it.
 */
package com.lanroza.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.lanroza.utils.PreloadedDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WytApplicationTest {

    @Test
    public void startInstallsTheDictionaryAndSetsUpTheApp() {
        WytApplication app = (WytApplication) RuntimeEnvironment.getApplication();
        File dictionary = new File(PreloadedDatabase.dataDir, PreloadedDatabase.fileName);
        assertTrue(dictionary.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dictionary.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Finding a row for "hello" proves the file holds dictionary rows with an ex_cn column,
        // not just a file at the right path.
        Cursor cursor = db.rawQuery("SELECT ex_cn FROM Word WHERE word = ?", new String[]{"hello"});
        assertTrue(cursor.moveToFirst());
        cursor.close();
        db.close();
        assertTrue(AppConfig2.audioPath.endsWith("/audio/"));
        assertNotNull(WytApplication.wxApi);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, WytApplication.screenWidth);
    }

    @Test
    public void theAppIsInTheForegroundUntilItsProcessGoesToTheBackground() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppUtils.isAppInForeground(app));
        // The first check passes with the default process list; replacing it with a single entry
        // for this package at background importance is what makes isAppInForeground return false.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        assertFalse(AppUtils.isAppInForeground(app));
    }
}

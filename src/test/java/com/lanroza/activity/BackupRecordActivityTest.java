package com.lanroza.activity;

import android.content.Intent;
import android.widget.TextView;

import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRecordActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void onlyAVipBacksUpRecordingsAndASyncBringsThemBack() throws Exception {
        Account me = Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        // The user recorded the first sentence.
        File record = new File(detail.audioDir + "/Sentence_1.mp3");
        Files.write(record.toPath(), new byte[] { 1, 2, 3 });
        detail.findViewById(R.id.backup_button).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();

        BackupRecordActivity backup = Robolectric.buildActivity(BackupRecordActivity.class, next).setup().get();
        Courses.idle(300);
        assertNotNull(Screens.findText("Hello, how are you?"));
        assertNull(Screens.findText("I am fine, thank you."));
        backup.findViewById(R.id.upload_button).performClick();
        Intent[] pay = new Intent[1];
        Courses.waitFor(() -> (pay[0] = shadowOf(backup).getNextStartedActivity()) != null);
        assertEquals(PayActivity.class.getName(), pay[0].getComponent().getClassName());
        assertEquals(1, pay[0].getIntExtra("pay_step", 0));
        assertEquals("vip", pay[0].getStringExtra("pay_type"));
        assertEquals("backup", pay[0].getStringExtra("pay_action"));
        assertTrue(server.server.state.bucket("records", ArrayList::new).isEmpty());

        me.isVip = 1;
        BackupRecordActivity vip = Robolectric.buildActivity(BackupRecordActivity.class, next).setup().get();
        vip.findViewById(R.id.upload_button).performClick();
        Courses.waitFor(() -> vip.getString(R.string.backup_all_done).equals(((TextView) vip.findViewById(R.id.upload_button)).getText().toString()));
        assertEquals(1, server.server.state.bucket("records", ArrayList::new).size());
        Map<String, Object> where = new HashMap<>();
        where.put("sentence_id", "1");
        assertEquals("0", new DatabaseHelper(vip, AppConfig2.dbName, null, 1, AppConfig2.getBackupTableDef()).selectTwoFields(where, "sentence_id", null).get(0).get("backed"));

        // Without the file on the device, the course screen offers the sync, which brings it back.
        assertTrue(record.delete());
        CourseDetailActivity again = Courses.detail(server, "1");
        Courses.waitFor(() -> again.getString(R.string.sync_records).equals(again.linkView.getText().toString()));
        again.linkView.performClick();
        Courses.waitFor(() -> again.getString(R.string.sync_done).equals(again.syncText.getText().toString()));
        assertEquals(3, record.length());
    }
}

package com.lanroza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonDownLoadActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void checkedLessonsDownloadWithTheirSentencesAndBackReportsIt() {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        final List<Integer> positions = new ArrayList<>();
        LocalBroadcastManager.getInstance(detail).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                positions.add(intent.getIntExtra("position", -1));
            }
        }, new IntentFilter("com.ralvelin.lanroza.UPDATE_LESSON_DOWNLOAD"));
        detail.findViewById(R.id.download_button).performClick();
        Intent next = shadowOf(detail).getNextStartedActivityForResult().intent;
        LessonDownLoadActivity activity = Robolectric.buildActivity(LessonDownLoadActivity.class, next).setup().get();
        Courses.idle(200);

        // Nothing checked: the button starts nothing.
        activity.findViewById(R.id.txt_title_download).performClick();
        assertNull(activity.downloadTasks);
        ListView list = (ListView) activity.findViewById(R.id.list_data);
        list.getChildAt(1).findViewById(R.id.cbox_lesson).performClick();
        list.getChildAt(2).findViewById(R.id.cbox_lesson).performClick();
        activity.findViewById(R.id.txt_title_download).performClick();
        Courses.waitFor(() -> positions.size() == 2);

        Map<String, Object> where = new HashMap<>();
        where.put("course_id", "1");
        for (Map<String, Object> lesson : new DatabaseHelper(activity, AppConfig2.dbName, null, 1, AppConfig2.getLessonTableDef()).selectTwoFields(where, "course_id", null)) {
            assertEquals("1", lesson.get("cached"));
        }
        where.put("lesson_id", "2");
        assertEquals(2, new DatabaseHelper(activity, AppConfig2.dbName, null, 1, AppConfig2.getContentTableDef()).selectTwoFields(where, "lesson_id", null).size());
        assertEquals(2, activity.pendingCount);
        assertTrue(detail.isCached(CourseDetailActivity.lessons.get(1)));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}

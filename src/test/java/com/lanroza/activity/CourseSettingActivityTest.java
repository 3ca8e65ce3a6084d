package com.lanroza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CourseSettingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theShelfIsReorderedAndACourseHiddenAndTheCarouselIsTold() {
        Account me = Courses.signIn(server);
        server.server.state.<Map<Integer, List<String>>>bucket("user_courses", TreeMap::new).put(me.id, new ArrayList<>(Arrays.asList("1", "2", "3")));
        DatabaseHelper store = new DatabaseHelper(RuntimeEnvironment.getApplication(), AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
        ArrayList<CourseDetails> shelf = new ArrayList<>();
        for (String id : new String[] { "1", "2", "3" }) {
            CourseDetails course = Courses.course(server, id);
            shelf.add(course);
            Map<String, Object> row = new HashMap<>();
            row.put("course_id", id);
            row.put("name", course.name);
            row.put("name_alias", course.name_alias);
            row.put("cover", "");
            row.put("cname", course.cname);
            row.put("start_time", 1);
            row.put("sort", 10 - Integer.parseInt(id));
            store.insertRow(row);
        }
        final List<String> told = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ralvelin.lanroza.UPDATE_COURSE_SORT");
        filter.addAction("com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseSettingActivity.class);
        intent.putParcelableArrayListExtra("content", shelf);
        CourseSettingActivity activity = Robolectric.buildActivity(CourseSettingActivity.class, intent).setup().get();
        Courses.idle(100);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.course_setting_list);

        // What ItemTouchHelper calls for a drag of the third course above the first, then a swipe of the second row.
        CourseSettingActivity.DragSwipeCallback touch = activity.new DragSwipeCallback();
        touch.onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(2));
        touch.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        touch.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        Courses.idle(100);
        View hide = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.setting_hide);
        assertEquals(View.VISIBLE, hide.getVisibility());
        hide.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Courses.waitFor(() -> activity.dragItems.size() == 3);
        assertEquals(Arrays.asList("2", "3"), server.server.state.<Map<Integer, List<String>>>bucket("user_courses", TreeMap::new).get(me.id));

        activity.findViewById(R.id.done_button).performClick();
        Courses.idle(100);
        assertEquals(Arrays.asList("com.ralvelin.lanroza.UPDATE_COURSE_SORT", "com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT"), told);
        List<Map<String, Object>> rows = store.selectSearch(new HashMap<>(), null, null, "sort DESC ", 0);
        assertEquals(2, rows.size());
        assertEquals("3", rows.get(0).get("course_id"));
        assertEquals("2", rows.get(1).get("course_id"));
        assertTrue(activity.isFinishing());
    }
}

package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Teacher;
import com.ralvelin.lanroza.model.UserTeacher;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.CourseApi;
import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendToTeacherActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** The row on screen showing this text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aSentenceGoesToATeacherWhoseServiceIsValidElseItIsRenewed() {
        Account me = Courses.signIn(server);
        CourseApi.addService(server.server.state, me.id, "2001", 30);
        CourseApi.addService(server.server.state, me.id, "2002", 0);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        detail.findViewById(R.id.sentence_text).performLongClick();
        Courses.idle(100);
        View option = Screens.findText(detail.getString(R.string.text_send_to_teacher));
        tapRow((ListView) option.getParent(), detail.getString(R.string.text_send_to_teacher));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals("Hello, how are you?", next.getStringExtra("sentence_content"));

        SendToTeacherActivity send = Robolectric.buildActivity(SendToTeacherActivity.class, next).setup().get();
        Courses.waitFor(() -> Screens.findText("Ben") != null);
        tapRow((ListView) send.findViewById(R.id.teacher_list_view), "Amy");
        Intent chat = shadowOf(send).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2001", chat.getStringExtra("user_id"));
        assertEquals("Hello, how are you?", chat.getStringExtra("sentence_content"));
        assertEquals(1, chat.getIntExtra("from", 0));
        assertTrue(send.isFinishing());

        SendToTeacherActivity again = Robolectric.buildActivity(SendToTeacherActivity.class, next).setup().get();
        Courses.waitFor(() -> again.teachers.size() == 2);
        Courses.idle(100);
        tapRow((ListView) again.findViewById(R.id.teacher_list_view), "Ben");
        Intent pay = shadowOf(again).getNextStartedActivity();
        assertEquals(6, pay.getIntExtra("pay_step", 0));
        assertEquals("teacher_renew", pay.getStringExtra("pay_type"));
        assertEquals("2002", ((UserTeacher) pay.getParcelableExtra("data")).tid);
    }

    @Test
    public void teachersComeTwentyAPageToBuyOrRenewButNotOnesOwn() {
        Account me = Courses.signIn(server);
        CourseApi.addService(server.server.state, me.id, "2003", 30);
        SendToTeacherActivity send = Robolectric.buildActivity(SendToTeacherActivity.class).setup().get();
        Courses.waitFor(() -> send.teachers.size() == 1);
        send.findViewById(R.id.right_text).performClick();
        TeacherListActivity activity = Robolectric.buildActivity(TeacherListActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
        Courses.waitFor(() -> activity.loadedPage == 1);
        assertTrue(activity.hasMore);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_teacher_list)).getRefreshableView();
        assertEquals(20, list.getAdapter().getCount() - 2);

        list.setSelection(21);
        Courses.waitFor(() -> activity.loadedPage == 2);
        assertFalse(activity.hasMore);
        assertEquals(21, list.getAdapter().getCount() - 2);
        list.setSelection(1);
        Courses.idle(100);
        View cathy = row(list, "Cathy");
        assertEquals(activity.getString(R.string.btn_renew), ((TextView) cathy.findViewById(R.id.text_teacher_pay)).getText().toString());
        assertTrue(((TextView) cathy.findViewById(R.id.text_teacher_expired_date)).getText().toString().endsWith(activity.getString(R.string.teacher_expired_at, "")));

        row(list, "Amy").findViewById(R.id.text_teacher_pay).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("teacher", pay.getStringExtra("pay_type"));
        assertEquals("2001", ((Teacher) pay.getParcelableExtra("data")).user_id);

        // A teacher's own row offers nothing to buy.
        AppConfig2.userId = "2001";
        ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        Courses.idle(100);
        row(list, "Amy").findViewById(R.id.text_teacher_pay).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

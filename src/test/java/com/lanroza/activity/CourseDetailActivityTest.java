package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.Lesson;
import com.ralvelin.lanroza.views.MyEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static List<Map<String, Object>> rows(String where, Object value, com.lanroza.utils.ValueHolder table) {
        Map<String, Object> condition = new HashMap<>();
        condition.put(where, value);
        return new DatabaseHelper(RuntimeEnvironment.getApplication(), AppConfig2.dbName, null, 1, table).selectTwoFields(condition, where, null);
    }

    @Test
    public void aLessonDownloadsOpensStopsAtTheSentenceEndAndChecksTheDictation() {
        Courses.signIn(server);
        CourseDetailActivity activity = Courses.detail(server, "1");
        assertTrue(Screens.findText("问候") != null && Screens.findText("自我介绍") != null);

        Courses.openLesson(activity, 0);
        assertEquals("1", rows("lesson_id", "1", AppConfig2.getLessonTableDef()).get(0).get("cached"));
        assertEquals(2, rows("lesson_id", "1", AppConfig2.getContentTableDef()).size());
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.sentence_text)).getText().toString());
        Courses.waitFor(() -> activity.findViewById(R.id.grammar_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.grammar_button).performClick();
        assertTrue(Screens.findText("问候语") != null);
        activity.popupWindow.dismiss();
        // The lesson audio plays from the sentence's start and pauses at its end (1.8 s).
        Courses.idle(3000);
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals(1800, activity.pausedPosition);

        String[] answer = {"Hello", "how", "are", "you"};
        for (int i = 0; i < answer.length; i++) {
            ((MyEditText) activity.inputContainer.getChildAt(i)).setText(i == 3 ? "your" : answer[i]);
        }
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(CourseDetailActivity.RESULT_WRONG, activity.resultState);
        assertEquals("3", activity.sentence.error_indices);
        ((MyEditText) activity.inputContainer.getChildAt(3)).setText("you");
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(CourseDetailActivity.RESULT_CORRECT, activity.resultState);
        activity.findViewById(R.id.next_button).performClick();
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.sentence_text)).getText().toString());
        Map<String, Object> first = rows("sentence_id", "1", AppConfig2.getContentTableDef()).get(0);
        assertEquals("1", first.get("finished"));
        assertEquals("0", first.get("upload"));

        // Another lesson's download finishing meanwhile stores its sentences and leaves the open ones.
        Courses.tapLesson(activity, 1);
        Courses.waitFor(() -> rows("lesson_id", "2", AppConfig2.getContentTableDef()).size() == 2);
        assertEquals("1", activity.sentences.get(1).lesson_id);
        assertEquals("1", activity.sentence.lesson_id);
    }

    @Test
    public void lessonAccessFollowsLockPurchaseVipAndTrial() {
        Account me = Courses.signIn(server);
        Set<String> bought = new HashSet<>();
        bought.add("2");
        server.server.state.<Map<Integer, Set<String>>>bucket("course_orders", HashMap::new).put(me.id, bought);

        // A bought course opens its lessons, except a locked one, which offers the purchase.
        CourseDetailActivity paid = Courses.detail(server, "2");
        assertEquals("1", paid.courseInfo.paid);
        assertTrue(paid.canOpenLesson(CourseDetailActivity.lessons.get(0)));
        Courses.tapLesson(paid, 1);
        Intent pay = shadowOf(paid).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(4, pay.getIntExtra("pay_step", 0));
        assertEquals("course", pay.getStringExtra("pay_type"));
        assertEquals("2", ((CourseDetails) pay.getParcelableExtra("data")).course_id);

        // A VIP course without VIP offers VIP and never plays; a trial or VIP opens it.
        CourseDetailActivity vip = Courses.detail(server, "3");
        Lesson lesson = CourseDetailActivity.lessons.get(0);
        Courses.tapLesson(vip, 0);
        pay = shadowOf(vip).getNextStartedActivity();
        assertEquals(1, pay.getIntExtra("pay_step", 0));
        assertEquals("vip", pay.getStringExtra("pay_type"));
        assertEquals("vip_course", pay.getStringExtra("pay_action"));
        assertNull(vip.player);
        vip.courseInfo.can_try = "1";
        assertTrue(vip.canOpenLesson(lesson));
        vip.courseInfo.can_try = "0";
        com.ralvelin.lanroza.model.User.getCurrentUser().fillWithMap(java.util.Collections.singletonMap("is_vip", (Object) "1"));
        assertTrue(vip.canOpenLesson(lesson));
        lesson.locked = "1";
        assertFalse(vip.canOpenLesson(lesson));
    }
}

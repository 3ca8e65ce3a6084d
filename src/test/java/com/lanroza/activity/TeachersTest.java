/*
 * Robolectric tests, with a Microphone shadow, for the teacher features of a course, run against
 * the local server. The first test makes the user an editor of course 1 and records a guide:
 * permission first, a too-short take discarded, then a 2 s take encoded to MP3, played, uploaded
 * and saved on the lesson. row() and tapRow() find and tap an attached list row by its text. The
 * other tests route a sentence to a teacher with days left or to renewal, and page the teacher
 * list.
 */
package com.lanroza.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.CourseApi;
import testutil.Microphone;
import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class TeachersTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theMakerRecordsTheGuideWhichIsEncodedUploadedAndShownOnTheLesson() throws Exception {
        Account me = Courses.signIn(server);
        // The course_editors bucket maps course "1" to this user's id, which the test relies on to
        // reach the guide recorder.
        server.server.state.<Map<String, Integer>>bucket("course_editors", HashMap::new).put("1", me.id);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        detail.findViewById(R.id.teacher_said_button).performClick();
        RecordTeacherSaidActivity activity = Robolectric.buildActivity(RecordTeacherSaidActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        View record = activity.findViewById(R.id.record_teacher_said_button);
        // The permission is asked first; the microphone's answer (the second asked) decides.
        int before = Microphone.reads.get();
        record.performClick();
        assertEquals(before, Microphone.reads.get());
        // Request code 3 is answered with storage denied and audio granted, and recording is then
        // expected to work.
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        // A too short recording stops the microphone and keeps nothing.
        record.performClick();
        // Real time is slept because the reads happen off the main looper; 300 ms is short of a
        // valid recording.
        Thread.sleep(300);
        record.performClick();
        int count = Microphone.reads.get();
        Thread.sleep(300);
        // The count taken right after the stopping tap must still hold 300 ms later, so the
        // microphone really stopped.
        assertEquals(count, Microphone.reads.get());
        assertEquals(View.GONE, activity.findViewById(R.id.play_layout).getVisibility());

        record.performClick();
        // The take is stopped only once the timer reads 00:02, making it long enough to keep.
        Courses.waitFor(() -> "00:02".equals(((TextView) activity.findViewById(R.id.progress_time)).getText().toString()));
        record.performClick();
        Courses.waitFor(() -> activity.findViewById(R.id.play_layout).getVisibility() == View.VISIBLE);

        // The whole PCM (2 s of 44.1 kHz stereo) became an MP3.
        File pcm = new File(AppConfig2.audioPath + AppConfig2.AUDIO_DIR + "/1/teacher_said_1.pcm");
        // The MP3 is read from the user's folder under the name tearch_said_1.mp3, as it stands;
        // the PCM lives under AUDIO_DIR.
        File mp3 = new File(AppConfig2.audioPath + AppConfig2.userId + "/1/tearch_said_1.mp3");
        // 2 s × 44100 frames × 4 bytes per 16-bit stereo frame = 352800 bytes, the least a full
        // PCM take can hold.
        assertTrue(pcm.length() >= 2 * 44100 * 4);
        byte[] head = Files.readAllBytes(mp3.toPath());
        // An MPEG audio frame starts with 11 set sync bits: all of byte 0 and the top three bits
        // of byte 1.
        assertTrue(head.length > 1000 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);

        // It plays to its end.
        ImageView playing = (ImageView) activity.findViewById(R.id.record_teacher_said_image);
        activity.findViewById(R.id.play_layout).performClick();
        // After 1 s the image shows the playing drawable; 3.5 s later, past the 2 s clip, it is
        // back to the play button.
        Courses.idle(1000);
        assertEquals(R.drawable.record_teacher_said_image_playing, shadowOf(playing.getDrawable()).getCreatedFromResId());
        Courses.idle(3500);
        assertEquals(R.drawable.btn_play, shadowOf(playing.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.upload_button).performClick();
        Courses.waitFor(activity::isFinishing);
        // The upload stores a local server URL as the first lesson's guide_audio. The lesson table
        // row and the guide button must both reflect it.
        String guide = CourseDetailActivity.lessons.get(0).guide_audio;
        assertTrue(guide.startsWith("http://127.0.0.1:"));
        Courses.idle(100);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.guide_button).getVisibility());
        assertEquals(guide, Courses.rows(AppConfig2.getLessonTableDef(), "lesson_id", "1").get(0).get("guide_audio"));
    }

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
        // getPositionForView gives the adapter position, headers included, so the item click
        // carries the same position and id as a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aSentenceGoesToATeacherWhoseServiceIsValidElseItIsRenewed() {
        Account me = Courses.signIn(server);
        // Teacher 2001 gets a service with 30 days and 2002 one with 0 days, so only 2001's
        // service is valid.
        CourseApi.addService(server.server.state, me.id, "2001", 30);
        CourseApi.addService(server.server.state, me.id, "2002", 0);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        detail.findViewById(R.id.sentence_text).performLongClick();
        Courses.idle(100);
        // Long-pressing the sentence opens an option list; the option's parent is that list view.
        View option = Screens.findText(detail.getString(R.string.text_send_to_teacher));
        tapRow((ListView) option.getParent(), detail.getString(R.string.text_send_to_teacher));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals("Hello, how are you?", next.getStringExtra("sentence_content"));

        SendToTeacherActivity send = Robolectric.buildActivity(SendToTeacherActivity.class, next).setup().get();
        Courses.waitFor(() -> Screens.findText("Ben") != null);
        tapRow((ListView) send.findViewById(R.id.teacher_list_view), "Amy");
        Intent chat = shadowOf(send).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // Amy maps to user id 2001, whose service is valid, so the sentence goes straight to a
        // private chat with from = 1.
        assertEquals("2001", chat.getStringExtra("user_id"));
        assertEquals("Hello, how are you?", chat.getStringExtra("sentence_content"));
        assertEquals(1, chat.getIntExtra("from", 0));
        assertTrue(send.isFinishing());

        // The same intent is reused to open a fresh picker; waiting for two teachers ensures Ben's
        // row exists before it is tapped.
        SendToTeacherActivity again = Robolectric.buildActivity(SendToTeacherActivity.class, next).setup().get();
        Courses.waitFor(() -> again.teachers.size() == 2);
        Courses.idle(100);
        tapRow((ListView) again.findViewById(R.id.teacher_list_view), "Ben");
        Intent pay = shadowOf(again).getNextStartedActivity();
        // Ben's service has no days left, so the tap leads to a renewal payment at step 6 for
        // teacher 2002.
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
        // The right-hand text opens the full teacher list; loadedPage and hasMore track the
        // paging.
        send.findViewById(R.id.right_text).performClick();
        TeacherListActivity activity = Robolectric.buildActivity(TeacherListActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
        Courses.waitFor(() -> activity.loadedPage == 1);
        assertTrue(activity.hasMore);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_teacher_list)).getRefreshableView();
        // The adapter counts two wrapper views besides the data, so the first page holds 20
        // teachers.
        assertEquals(20, list.getAdapter().getCount() - 2);

        // Selecting position 21 reaches the end of the list, which loads page 2. That page adds
        // one teacher and ends hasMore.
        list.setSelection(21);
        Courses.waitFor(() -> activity.loadedPage == 2);
        assertFalse(activity.hasMore);
        assertEquals(21, list.getAdapter().getCount() - 2);
        // Scrolling back to the top brings the Cathy and Amy rows into view for row().
        list.setSelection(1);
        Courses.idle(100);
        View cathy = row(list, "Cathy");
        assertEquals(activity.getString(R.string.btn_renew), ((TextView) cathy.findViewById(R.id.text_teacher_pay)).getText().toString());
        // The expiry text must end with the teacher_expired_at string formatted with an empty
        // argument.
        assertTrue(((TextView) cathy.findViewById(R.id.text_teacher_expired_date)).getText().toString().endsWith(activity.getString(R.string.teacher_expired_at, "")));

        row(list, "Amy").findViewById(R.id.text_teacher_pay).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("teacher", pay.getStringExtra("pay_type"));
        // A teacher without a service offers a plain purchase, typed "teacher" and carrying
        // Teacher 2001.
        assertEquals("2001", ((Teacher) pay.getParcelableExtra("data")).user_id);

        // A teacher's own row offers nothing to buy.
        AppConfig2.userId = "2001";
        ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        Courses.idle(100);
        row(list, "Amy").findViewById(R.id.text_teacher_pay).performClick();
        // Tapping pay on the user's own row must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

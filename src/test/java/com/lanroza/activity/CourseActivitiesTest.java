/*
 * Robolectric tests of the course screens against a local server. They cover the catalogue and its
 * tabs, reordering and hiding courses on the shelf, and opening a lesson with sentence-end pauses
 * and a dictation check. They also cover lesson access by lock, purchase, VIP and trial, batch
 * downloads, follow-read, backing up and syncing recordings, and the standalone audio player. Each
 * test signs in through the Courses helpers and drives activities directly, polling with
 * Courses.waitFor or idle while background work finishes. Results are checked in three places:
 * server state buckets, local tables reached through AppConfig2 table definitions, and broadcasts
 * caught with Accounts.listen.
 */
package com.lanroza.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.Lesson;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.views.MyEditText;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseActivitiesTest {
    /**
     * JUnit makes a new instance per test, so every test has its own server and state.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theCatalogueShowsSectionsOfALanguageAndATapOpensTheCourse() {
        // The last argument to shelve, 2, comes back as the vmode of the tapped course at the end
        // of this test.
        Courses.signIn(server);
        // A course already on the shelf keeps the lesson order the user chose.
        Courses.shelve(server, "4", 1, 2);
        CourseListActivity activity = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        // Waits for the first language's sections to load before checking the section header and
        // the price.
        Courses.waitFor(() -> Screens.findText("商务英语") != null);

        assertNotNull(Screens.findText("精品课程"));
        assertNotNull(Screens.findText("¥12.00"));
        ((PullToRefreshListView) activity.findViewById(R.id.course_list)).getRefreshableView().setSelection(2);
        Courses.waitFor(() -> Screens.findText("美剧口语\nTV English\nVIP") != null);
        assertNull(Screens.findText("五十音"));

        // Picking another language replaces the list, so the first language's course disappears.
        Screens.findText("日语").performClick();
        Courses.waitFor(() -> Screens.findText("五十音") != null);
        assertNull(Screens.findText("商务英语"));
        ((View) Screens.findText("五十音").getParent()).findViewById(R.id.cover_image).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        CourseDetails course = next.getParcelableExtra("course");
        assertEquals("4", course.course_id);
        assertEquals(2, course.vmode);
    }

    @Test
    public void theUploadedTabListsMyCoursesAndEachListRefreshesItself() {
        // The course is made the user's only after the catalogue has loaded, so only the uploaded
        // tab's own load can pick it up.
        Account me = Courses.signIn(server);
        CourseListActivity activity = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        Courses.waitFor(() -> Screens.findText("商务英语") != null);
        // The user made course 1 on the website.
        server.server.state.<Map<String, Integer>>bucket("course_editors", HashMap::new).put("1", me.id);

        ((CommonTabLayout) activity.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        // The uploaded tab shows the course with its lesson count, its title and a public-course
        // label.
        Courses.waitFor(() -> Screens.findText("2课") != null);
        assertNotNull(Screens.findText("英语入门\nEnglish Basics"));
        assertNotNull(Screens.findText(activity.getString(R.string.public_course)));
        ListView uploaded = ((PullToRefreshListView) activity.findViewById(R.id.uploaded_course_list)).getRefreshableView();
        uploaded.performItemClick(uploaded.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", ((CourseDetails) next.getParcelableExtra("course")).course_id);

        // A pull on either list reloads that list and ends its refresh.
        PullToRefreshListView catalogue = (PullToRefreshListView) activity.findViewById(R.id.course_list);
        PullToRefreshListView mine = (PullToRefreshListView) activity.findViewById(R.id.uploaded_course_list);
        // Starting a refresh on each list runs its reload, and the wait passes only once both have
        // ended their refresh.
        catalogue.setRefreshing(true);
        mine.setRefreshing(true);
        Courses.waitFor(() -> !catalogue.isRefreshing() && !mine.isRefreshing());
        assertFalse(catalogue.isRefreshing());
    }

    @Test
    public void theShelfIsReorderedAndACourseHiddenAndTheCarouselIsTold() {
        Account me = Courses.signIn(server);
        // Server side, the shelf holds courses 1, 2 and 3. The local copies get sort values 10 -
        // i, that is 9, 8 and 7.
        server.server.state.<Map<Integer, List<String>>>bucket("user_courses", TreeMap::new).put(me.id, new ArrayList<>(Arrays.asList("1", "2", "3")));
        ArrayList<CourseDetails> shelf = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            shelf.add(Courses.shelve(server, String.valueOf(i), 10 - i, 0));
        }
        // Both sort broadcasts are captured from here on, so the list can later be checked for
        // their number and order.
        List<Intent> told = Accounts.listen("com.ralvelin.lanroza.UPDATE_COURSE_SORT", "com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseSettingActivity.class);
        intent.putParcelableArrayListExtra("content", shelf);
        CourseSettingActivity activity = Robolectric.buildActivity(CourseSettingActivity.class, intent).setup().get();
        Courses.idle(100);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.course_setting_list);

        // What ItemTouchHelper calls for a drag of the third course above the first, then a swipe of the second row.
        CourseSettingActivity.DragSwipeCallback touch = activity.new DragSwipeCallback();
        // Positions 1 to 3 hold the three courses, so moving 3 to 2 and then 2 to 1 puts course 3
        // first, giving 3, 1, 2. A left swipe on position 2, now course 1, shows its hide button.
        touch.onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(2));
        touch.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        touch.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        Courses.idle(100);
        View hide = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.setting_hide);
        assertEquals(View.VISIBLE, hide.getVisibility());
        // Confirming the hide removes course 1, which leaves the server list as 2, 3 and drops
        // dragItems to three entries.
        hide.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Courses.waitFor(() -> activity.dragItems.size() == 3);
        assertEquals(Arrays.asList("2", "3"), server.server.state.<Map<Integer, List<String>>>bucket("user_courses", TreeMap::new).get(me.id));

        // Done sends both sort broadcasts in order and stores the new order locally, so reading by
        // sort descending gives course 3 before course 2. It then finishes the screen.
        activity.findViewById(R.id.done_button).performClick();
        Courses.idle(100);
        assertEquals(2, told.size());
        assertEquals("com.ralvelin.lanroza.UPDATE_COURSE_SORT", told.get(0).getAction());
        assertEquals("com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT", told.get(1).getAction());
        List<Map<String, Object>> rows = Words.table(AppConfig2.getTableSchema()).selectSearch(new HashMap<>(), null, null, "sort DESC ", 0);
        assertEquals(2, rows.size());
        assertEquals("3", rows.get(0).get("course_id"));
        assertEquals("2", rows.get(1).get("course_id"));
        assertTrue(activity.isFinishing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aLessonDownloadsOpensStopsAtTheSentenceEndAndChecksTheDictation() {
        Courses.signIn(server);
        CourseDetailActivity activity = Courses.detail(server, "1");
        // Course 1's two lessons are listed; opening the course also shelves it locally.
        assertTrue(Screens.findText("问候") != null && Screens.findText("自我介绍") != null);
        // put on the shelf with the start time in ms, as the shelf reads it
        Object started = Courses.rows(AppConfig2.getTableSchema(), "course_id", "1").get(0).get("start_time");
        // The start time must be in milliseconds: a value in seconds would be about a thousandth
        // of the current time, far outside the 60000 bound.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(String.valueOf(started))) < 60000);

        // Opening lesson 0 downloads it: the lesson row is marked cached, its two sentences are
        // stored, and the counter reads 1/2.
        Courses.openLesson(activity, 0);
        assertEquals("1", Courses.rows(AppConfig2.getLessonTableDef(), "lesson_id", "1").get(0).get("cached"));
        assertEquals(2, Courses.rows(AppConfig2.getContentTableDef(), "lesson_id", "1").size());
        assertEquals("1/2", text(activity.findViewById(R.id.sentence_text)));
        Courses.waitFor(() -> activity.findViewById(R.id.grammar_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.grammar_button).performClick();
        assertNotNull(Screens.findText("问候语"));
        activity.popupWindow.dismiss();
        // The lesson audio plays from the sentence's start and pauses at its end (1.8 s).
        Courses.idle(3000);
        // After 3 s the player has stopped at the first sentence's end, 1800 ms, and kept that
        // position.
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals(1800, activity.pausedPosition);

        // The fourth word is wrong, so the check reports wrong with error index "3" (zero-based).
        // Correcting it gives a right answer, and next moves to sentence 2/2, marking sentence 1
        // finished but not uploaded.
        String[] typed = {"Hello", "how", "are", "your"};
        for (int i = 0; i < typed.length; i++) {
            ((MyEditText) activity.inputContainer.getChildAt(i)).setText(typed[i]);
        }
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(CourseDetailActivity.RESULT_WRONG, activity.resultState);
        assertEquals("3", activity.sentence.error_indices);
        ((MyEditText) activity.inputContainer.getChildAt(3)).setText("you");
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(CourseDetailActivity.RESULT_CORRECT, activity.resultState);
        activity.findViewById(R.id.next_button).performClick();
        assertEquals("2/2", text(activity.findViewById(R.id.sentence_text)));
        Map<String, Object> first = Courses.rows(AppConfig2.getContentTableDef(), "sentence_id", "1").get(0);
        assertEquals("1", first.get("finished"));
        assertEquals("0", first.get("upload"));

        // Another lesson's download finishing meanwhile stores its sentences and leaves the open ones.
        Courses.tapLesson(activity, 1);
        // Lesson 2's download stores its own two sentences, while the sentences on screen stay
        // lesson 1's.
        Courses.waitFor(() -> Courses.rows(AppConfig2.getContentTableDef(), "lesson_id", "2").size() == 2);
        assertEquals("1", activity.sentences.get(1).lesson_id);
        assertEquals("1", activity.sentence.lesson_id);
    }

    @Test
    public void lessonAccessFollowsLockPurchaseVipAndTrial() {
        Account me = Courses.signIn(server);

        // A priced course offers the purchase; once bought, even the lesson that came locked opens.
        CourseDetailActivity paid = Courses.detail(server, "2");
        // The second lesson of the priced course comes locked, so tapping it opens payment at step
        // 4 for this course.
        assertEquals("1", CourseDetailActivity.lessons.get(1).locked);
        Courses.tapLesson(paid, 1);
        Intent pay = shadowOf(paid).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(4, pay.getIntExtra("pay_step", 0));
        assertEquals("course", pay.getStringExtra("pay_type"));
        assertEquals("2", ((CourseDetails) pay.getParcelableExtra("data")).course_id);
        // Holds the state's monitor while marking the course bought, so the write cannot
        // interleave with other code that synchronizes on the same state.
        synchronized (server.server.state) {
            server.server.state.<Map<Integer, Set<String>>>bucket("course_orders", HashMap::new)
                    .put(me.id, new HashSet<>(Collections.singleton("2")));
        }
        // The purchase broadcast makes the screen reload its lessons; once the locked flag is "0"
        // the lesson opens without starting any other screen.
        LocalBroadcastManager.getInstance(paid).sendBroadcast(new Intent("com.ralvelin.lanroza.USER_BUY_COURSE"));
        Courses.waitFor(() -> "0".equals(CourseDetailActivity.lessons.get(1).locked));
        Courses.openLesson(paid, 1);
        assertNull(shadowOf(paid).getNextStartedActivity());

        // A VIP course without VIP offers VIP and never plays; its audio is refused to the download screen.
        CourseDetailActivity vip = Courses.detail(server, "3");
        Lesson lesson = CourseDetailActivity.lessons.get(0);
        // Without VIP, tapping a VIP course's lesson opens VIP payment (step 1, action vip_course)
        // and no player is created.
        Courses.tapLesson(vip, 0);
        pay = shadowOf(vip).getNextStartedActivity();
        assertEquals(1, pay.getIntExtra("pay_step", 0));
        assertEquals("vip", pay.getStringExtra("pay_type"));
        assertEquals("vip_course", pay.getStringExtra("pay_action"));
        assertNull(vip.player);
        vip.findViewById(R.id.download_button).performClick();
        LessonDownLoadActivity download = Robolectric.buildActivity(LessonDownLoadActivity.class,
                shadowOf(vip).getNextStartedActivityForResult().intent).setup().get();
        Courses.idle(200);
        ((ListView) download.findViewById(R.id.list_data)).getChildAt(1).findViewById(R.id.cbox_lesson).performClick();
        download.findViewById(R.id.txt_title_download).performClick();
        // The download screen reports the refused audio as a failure and leaves nothing pending.
        Courses.waitFor(() -> Screens.findText(download.getString(R.string.lesson_download_failed)) != null);
        assertEquals(0, download.pendingCount);
        // The trial flag alone lets the lesson open; it is reset so the later checks see the
        // course as without trial.
        vip.courseInfo.can_try = "1";
        assertTrue(vip.canOpenLesson(lesson));
        vip.courseInfo.can_try = "0";

        // With a valid VIP the lesson downloads and opens.
        synchronized (server.server.state) {
            me.isVip = 1;
            me.expiresIn = "2999-12-31";
        }
        User.getCurrentUser().fillWithMap(Collections.singletonMap("is_vip", (Object) "1"));
        String refused = lesson.audio;
        vip = Courses.detail(server, "3");
        Courses.waitFor(() -> !refused.equals(CourseDetailActivity.lessons.get(0).audio));
        Courses.openLesson(vip, 0);
        lesson = CourseDetailActivity.lessons.get(0);
        // Even with VIP, a locked lesson cannot be opened.
        lesson.locked = "1";
        assertFalse(vip.canOpenLesson(lesson));
    }

    @Test
    public void checkedLessonsDownloadInABatchWithTheirSentences() {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        List<Intent> told = Accounts.listen("com.ralvelin.lanroza.UPDATE_LESSON_DOWNLOAD");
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
        // One download broadcast per checked lesson, so two mean both finished.
        Courses.waitFor(() -> told.size() == 2);

        for (Map<String, Object> lesson : Courses.rows(AppConfig2.getLessonTableDef(), "course_id", "1")) {
            assertEquals("1", lesson.get("cached"));
        }
        assertEquals(2, Courses.rows(AppConfig2.getContentTableDef(), "lesson_id", "2").size());
        // Both lessons of the course are cached and lesson 2's two sentences are stored. Back then
        // finishes with result code 1.
        assertEquals(2, activity.pendingCount);
        assertTrue(detail.isCached(CourseDetailActivity.lessons.get(1)));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCheckedLessonWithoutAudioIsLeftOutOfTheBatch() {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        detail.findViewById(R.id.download_button).performClick();
        LessonDownLoadActivity activity = Robolectric.buildActivity(LessonDownLoadActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        Courses.idle(200);
        // With no audio on any lesson, the checked lesson is skipped, so the task list exists but
        // is empty, unlike the nothing-checked case.
        for (Lesson lesson : CourseDetailActivity.lessons) lesson.audio = null;
        ((ListView) activity.findViewById(R.id.list_data)).getChildAt(1).findViewById(R.id.cbox_lesson).performClick();
        activity.findViewById(R.id.txt_title_download).performClick();
        assertTrue(activity.downloadTasks.isEmpty());
    }

    /** A tap on the text of the sentence at this row. */
    private static void tapSentence(FollowReadActivity activity, int row) {
        // Calls the first clickable span of that row's sentence text directly, as a touch on the
        // text would.
        TextView text = (TextView) activity.recyclerView.getChildAt(row).findViewById(R.id.sentence_content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    @Test
    public void followReadPlaysOnThroughTheSentencesOrStopsAtEachEnd() {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        detail.findViewById(R.id.follow_read_button).performClick();
        FollowReadActivity activity = Robolectric.buildActivity(FollowReadActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        Courses.idle(300);
        assertNotNull(Screens.findText("我很好，谢谢。"));

        // Playing on: past the first sentence's end the second one becomes the current one.
        tapSentence(activity, 0);
        Courses.idle(2500);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(1, activity.currentIndex);
        assertEquals(3800, activity.endPosition);

        // The mode button switches to stopping at each end. The same tap then pauses at 1799, 1 ms
        // before the first sentence's 1800 end, and leaves sentence 0 current.
        activity.findViewById(R.id.mode_button).performClick();
        tapSentence(activity, 0);
        Courses.idle(2500);
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals(0, activity.currentIndex);
        assertEquals(1799, activity.pausePosition);
    }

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
        // The one-element array lets the lambda keep the started intent. Without VIP, upload opens
        // VIP payment with action backup and the server gets no record.
        Courses.waitFor(() -> (pay[0] = shadowOf(backup).getNextStartedActivity()) != null);
        assertEquals(1, pay[0].getIntExtra("pay_step", 0));
        assertEquals("vip", pay[0].getStringExtra("pay_type"));
        assertEquals("backup", pay[0].getStringExtra("pay_action"));
        assertTrue(server.server.state.bucket("records", ArrayList::new).isEmpty());

        me.isVip = 1;

        me.expiresIn = "2099-12-31";
        // A new screen built from the same intent sees the account's new VIP state, and its upload
        // stores one record on the server.
        BackupRecordActivity vip = Robolectric.buildActivity(BackupRecordActivity.class, next).setup().get();
        vip.findViewById(R.id.upload_button).performClick();
        Courses.waitFor(() -> vip.getString(R.string.backup_all_done).equals(text(vip.findViewById(R.id.upload_button))));
        assertEquals(1, server.server.state.bucket("records", ArrayList::new).size());
        assertEquals("0", Courses.rows(AppConfig2.getBackupTableDef(), "sentence_id", "1").get(0).get("backed"));

        // Without the file on the device, the course screen offers the sync, which brings it back.
        assertTrue(record.delete());
        CourseDetailActivity again = Courses.detail(server, "1");
        Courses.waitFor(() -> again.getString(R.string.sync_records).equals(text(again.linkView)));
        again.linkView.performClick();
        Courses.waitFor(() -> again.getString(R.string.sync_done).equals(text(again.syncText)));
        assertEquals(3, record.length());
    }

    /** Gives the player's watching thread (real) time to pause it. */
    private static void untilPaused(MediaPlayer player) throws InterruptedException {
        // At most 250 tries of 20 ms, so up to 5 s of real time.
        for (int i = 0; i < 250 && player.isPlaying(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theLessonPlayerPausesAtEachSentenceEnd() throws Exception {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer made from here on; the last one is the player screen's own.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        detail.findViewById(R.id.play_progress).performLongClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // A long press on the progress bar opens the player with the lesson's wav file.
        assertTrue(next.getStringExtra("audio_path").endsWith("/1/1-lesson_1.wav"));
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, next).setup();
        MediaPlayer player = players.get(players.size() - 1);

        Courses.idle(100);
        assertTrue(player.isPlaying());
        // Past 2 s the player has paused at or after the first sentence's 1800 ms end. Next plays
        // the second sentence, which pauses before 4000 ms.
        Courses.idle(1900);
        untilPaused(player);
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 1800);
        controller.get().findViewById(R.id.button_next_lesson).performClick();
        Courses.idle(100);
        assertTrue(player.isPlaying());
        Courses.idle(1700);
        untilPaused(player);
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 4000);
        // the last sentence has no next one: the button leaves the player paused
        controller.get().findViewById(R.id.button_next_lesson).performClick();
        assertFalse(player.isPlaying());
        // Pausing, stopping and destroying the player screen ends the test with its player
        // released by the activity's own lifecycle.
        controller.pause().stop().destroy();
    }
}

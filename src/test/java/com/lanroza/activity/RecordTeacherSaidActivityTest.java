package com.lanroza.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanroza.utils.DatabaseHelper;
import com.ralvelin.lanroza.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.zalnera.AppConfig2;
import localserver.Account;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTeacherSaidActivityTest.Microphone.class)
public class RecordTeacherSaidActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static final AtomicInteger reads = new AtomicInteger();

    /**
     * The microphone: a tone, given in real time. (Robolectric's own AudioRecord shadow sizes the
     * buffer of 16-bit stereo at half a frame too many, which AudioRecord refuses.)
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 4 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            reads.incrementAndGet();
            for (int i = offset; i + 1 < offset + size; i += 2) {
                data[i + 1] = (byte) (40 * Math.sin(i / 40.0));
            }
            try {
                Thread.sleep(Math.max(1, size * 1000L / (44100 * 4)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** The course's maker in the lesson's guide recorder. */
    private RecordTeacherSaidActivity open(CourseDetailActivity[] detail) {
        Account me = Courses.signIn(server);
        server.server.state.<Map<String, Integer>>bucket("course_editors", HashMap::new).put("1", me.id);
        reads.set(0);
        detail[0] = Courses.detail(server, "1");
        Courses.openLesson(detail[0], 0);
        detail[0].findViewById(R.id.teacher_said_button).performClick();
        Intent next = shadowOf(detail[0]).getNextStartedActivity();
        return Robolectric.buildActivity(RecordTeacherSaidActivity.class, next).setup().get();
    }

    @Test
    public void theMakerRecordsTheGuideWhichIsEncodedUploadedAndShownOnTheLesson() throws Exception {
        CourseDetailActivity[] detail = new CourseDetailActivity[1];
        RecordTeacherSaidActivity activity = open(detail);
        View record = activity.findViewById(R.id.record_teacher_said_button);
        // The permission is asked first; the microphone's answer (the second asked) decides.
        record.performClick();
        assertEquals(0, reads.get());
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        record.performClick();
        Courses.waitFor(() -> "00:02".equals(((TextView) activity.findViewById(R.id.progress_time)).getText().toString()));
        record.performClick();
        Courses.waitFor(() -> activity.findViewById(R.id.play_layout).getVisibility() == View.VISIBLE);

        // The whole PCM (2 s of 44.1 kHz stereo) became an MP3.
        File pcm = new File(AppConfig2.audioPath + AppConfig2.AUDIO_DIR + "/1/teacher_said_1.pcm");
        File mp3 = new File(AppConfig2.audioPath + AppConfig2.userId + "/1/tearch_said_1.mp3");
        assertTrue(pcm.length() >= 2 * 44100 * 4);
        byte[] head = Files.readAllBytes(mp3.toPath());
        assertTrue(head.length > 1000 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);

        // It plays to its end, twice.
        ImageView playing = (ImageView) activity.findViewById(R.id.record_teacher_said_image);
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.play_layout).performClick();
            Courses.idle(1000);
            assertEquals(R.drawable.record_teacher_said_image_playing, shadowOf(playing.getDrawable()).getCreatedFromResId());
            Courses.idle(3500);
            assertEquals(R.drawable.btn_play, shadowOf(playing.getDrawable()).getCreatedFromResId());
        }

        activity.findViewById(R.id.upload_button).performClick();
        Courses.waitFor(activity::isFinishing);
        String guide = CourseDetailActivity.lessons.get(0).guide_audio;
        assertTrue(guide.startsWith("http://127.0.0.1:"));
        Courses.idle(100);
        assertEquals(View.VISIBLE, detail[0].findViewById(R.id.guide_button).getVisibility());
        Map<String, Object> where = new HashMap<>();
        where.put("lesson_id", "1");
        assertEquals(guide, new DatabaseHelper(activity, AppConfig2.dbName, null, 1, AppConfig2.getLessonTableDef())
                .selectTwoFields(where, "lesson_id", null).get(0).get("guide_audio"));
    }

    @Test
    public void aTooShortRecordingStopsTheMicrophone() throws Exception {
        RecordTeacherSaidActivity activity = open(new CourseDetailActivity[1]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = activity.findViewById(R.id.record_teacher_said_button);
        record.performClick();
        Thread.sleep(300);
        record.performClick();
        int count = reads.get();
        Thread.sleep(300);
        assertEquals(count, reads.get());
        assertEquals(View.GONE, activity.findViewById(R.id.play_layout).getVisibility());
    }
}

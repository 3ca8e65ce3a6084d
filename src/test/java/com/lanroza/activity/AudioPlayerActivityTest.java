package com.lanroza.activity;

import android.content.Intent;
import android.media.MediaPlayer;

import com.ralvelin.lanroza.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import testutil.ServerRule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Moves the player's clock on, then gives its watching thread time to act. */
    private static void play(int millis) throws InterruptedException {
        Courses.idle(millis);
        Thread.sleep(100);
        Courses.idle(0);
    }

    @Test
    public void theLessonPlayerPausesAtEachSentenceEnd() throws Exception {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        detail.findViewById(R.id.play_progress).performLongClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertTrue(next.getStringExtra("audio_path").endsWith("/1/1-lesson_1.wav"));
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, next).setup();
        MediaPlayer player = players.get(players.size() - 1);
        play(1000);
        assertTrue(player.isPlaying());
        play(1000);
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 1800);

        controller.get().findViewById(R.id.button_next_lesson).performClick();
        play(900);
        assertTrue(player.isPlaying());
        play(900);
        assertFalse(player.isPlaying());
        controller.pause().stop().destroy();
    }
}

package com.lanroza.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ralvelin.lanroza.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowReadActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** A tap on the text of the sentence at this row. */
    private static void tapSentence(FollowReadActivity activity, int row) {
        TextView text = (TextView) activity.recyclerView.getChildAt(row).findViewById(R.id.sentence_content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    @Test
    public void followReadPlaysOnThroughTheSentencesOrStopsAtEachEnd() {
        Courses.signIn(server);
        CourseDetailActivity detail = Courses.detail(server, "1");
        Courses.openLesson(detail, 0);
        detail.findViewById(R.id.follow_read_button).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        FollowReadActivity activity = Robolectric.buildActivity(FollowReadActivity.class, next).setup().get();
        Courses.idle(300);
        assertNotNull(Screens.findText("Hello, how are you?"));
        assertNotNull(Screens.findText("我很好，谢谢。"));

        // Playing on: past the first sentence's end the second one becomes the current one.
        tapSentence(activity, 0);
        Courses.idle(2500);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(1, activity.currentIndex);
        assertEquals(3800, activity.endPosition);

        // One sentence at a time: it stops at the sentence's end.
        activity.findViewById(R.id.mode_button).performClick();
        tapSentence(activity, 0);
        Courses.idle(2500);
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals(0, activity.currentIndex);
        assertEquals(1799, activity.pausePosition);
    }
}

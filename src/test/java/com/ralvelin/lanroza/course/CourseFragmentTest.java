/*
 * Drives the course carousel on the home screen for a signed-in user against the local server. One
 * course reaches the app through a data_upload to the server, and a VIP course is written straight
 * into the local course table. The test taps a page, the VIP page, its setting button, the help
 * text and the voice wall entry. After each tap it reads the next started activity through next().
 * The help visit is also checked in the server's statis_post bucket.
 */
package com.ralvelin.lanroza.course;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.zalnera.AppConfig2;

import com.lanroza.activity.CourseDetailActivity;
import com.lanroza.activity.CourseSettingActivity;
import com.lanroza.activity.HomeActivity;
import com.lanroza.activity.LearnStepsActivity;
import com.lanroza.activity.OpenVoiceCardActivity;
import com.lanroza.activity.VoiceWallActivity;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** The carousel page showing the text. */
    private static View page(HomeActivity home, String text) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Screens.texts(pager.getChildAt(i)).contains(text)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + text);
    }

    private static Intent next(HomeActivity home) {
        // idleFor advances the main looper clock and runs what falls due, so starts posted up to
        // 200 ms later are included; getNextStartedActivity removes the intent it returns, so each
        // call sees a fresh start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theCarouselShowsTheUsersCoursesAndOpensThemTheirSettingsTheHelpAndTheVoiceWall() {
        SignedIn user = new SignedIn(server);
        // a course kept on the server (as the course screens upload it) and a VIP one kept on the phone
        user.post("data_upload", "t", "c", "data", "[{\"course_id\":\"1\",\"last_play\":\"0\",\"total\":\"0\"}]");
        // is_vip 1 and course_id 7 in this row are what the VIP page's click must carry into the
        // CourseDetails extra checked below.
        user.table(AppConfig2.getTableSchema()).insertRow(SignedIn.map("course_id", 7, "sort", 0, "lang", 1, "name", "商务英语",
                "name_alias", "Business", "cover", "", "cname", "进阶", "start_time", System.currentTimeMillis(), "total", 125, "is_vip", 1));
        HomeActivity home = user.openHome(0);

        page(home, "英语入门").performClick();
        assertEquals(CourseDetailActivity.class.getName(), next(home).getComponent().getClassName());
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View vip = page(home, "商务英语");
        assertTrue(Screens.texts(vip).toString().contains("已学习2分钟"));
        vip.performClick();
        CourseDetails opened = next(home).getParcelableExtra("course");
        assertEquals("7", opened.course_id);
        assertEquals("1", opened.is_vip);

        vip.findViewById(R.id.settingButton).performClick();
        Intent settings = next(home);
        assertEquals(CourseSettingActivity.class.getName(), settings.getComponent().getClassName());
        ArrayList<CourseDetails> courses = settings.getParcelableArrayListExtra("content");
        // The settings screen receives both courses as one parcelable list, the server course 1
        // first and the local course 7 second.
        assertEquals("[1, 7]", "[" + courses.get(0).course_id + ", " + courses.get(1).course_id + "]");

        home.findViewById(R.id.learnTextView).performClick();
        // One looper pass does not yet show the help start, so the test polls with
        // peekNextStartedActivity, which leaves the intent queued, and next() then takes it.
        ServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent help = next(home);
        assertEquals(LearnStepsActivity.class.getName(), help.getComponent().getClassName());
        List<String[]> visits = server.server.state.bucket("statis_post", ArrayList::new);
        // The first recorded visit's first field must be this account's id, tying the help tap to
        // the signed-in user.
        assertEquals(String.valueOf(user.account.id), visits.get(0)[0]);
        Robolectric.buildActivity(LearnStepsActivity.class, help).setup();
        // Building LearnStepsActivity from the captured intent shows that the intent alone is
        // enough for the screen to show its second intro title.
        assertNotNull(Screens.findText(home.getString(R.string.app_tip_app_intro_title2)));

        // the server asks for a first card (post_first 1) from a user with none
        home.findViewById(R.id.voiceWallLayout).performClick();
        assertEquals(OpenVoiceCardActivity.class.getName(), next(home).getComponent().getClassName());
        // With card_count raised to 1, the same tap opens the wall instead of the first-card
        // screen, so the choice depends on the count read at tap time.
        User.getCurrentUser().setCard_count(1);
        home.findViewById(R.id.voiceWallLayout).performClick();
        assertEquals(VoiceWallActivity.class.getName(), next(home).getComponent().getClassName());
    }
}

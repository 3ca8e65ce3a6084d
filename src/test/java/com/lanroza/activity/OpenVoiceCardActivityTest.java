/*
 * Checks the guide for a user without voice cards, from the home screen's voice wall to the card
 * writer. The user signs in with post_first set on the app config, and the home screen is built
 * and its delayed work run on the main looper. Clicking the wall must start OpenVoiceCardActivity.
 * In that screen the action text must save post_first under the user's preferences, send one
 * guide-click broadcast, start VoiceCardActivity and finish.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.zalnera.AppConfig2;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenVoiceCardActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aUserWithoutCardsIsGuidedFromTheCarouselToTheCardWriter() {
        Cards.signIn(server, "13900000031");
        AppConfig.getAppConfig().post_first = 1;
        Context context = RuntimeEnvironment.getApplication();
        // The listener is registered before any screen is built, so it catches the single
        // guide-click broadcast.
        List<Intent> clicked = Accounts.listen("com.ralvelin.lanroza.CLICK_CARD_GUIDE");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SignedIn.awaitUpdatePrompt(home);
        // Advances the paused main looper by 500 ms so the home screen's posted and delayed work
        // has run before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Screens.findById(R.id.voiceWallLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent guide = shadowOf(home).getNextStartedActivity();
        assertEquals(OpenVoiceCardActivity.class.getName(), guide.getComponent().getClassName());
        OpenVoiceCardActivity activity = Robolectric.buildActivity(OpenVoiceCardActivity.class, guide).setup().get();
        activity.findViewById(R.id.action_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The preferences file name is built from the static userId that the sign-in set, so this
        // reads the signed-in user's own settings.
        assertEquals(1, context.getSharedPreferences(AppConfig2.userId + "_user_info", Context.MODE_PRIVATE).getInt("post_first", 0));
        assertEquals(1, clicked.size());
        assertEquals(VoiceCardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

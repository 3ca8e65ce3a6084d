package com.lanroza.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralvelin.lanroza.R;

import localserver.Account;
import localserver.CardApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceCardDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(VoiceCardDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private VoiceCardDetailActivity open(CardApi.Card card) {
        VoiceCardDetailActivity activity = Robolectric.buildActivity(VoiceCardDetailActivity.class, Cards.detail(card)).setup().get();
        ServerRule.waitFor(() -> !text(activity, R.id.user_card_content).isEmpty());
        return activity;
    }

    @Test
    public void anotherUsersCardShowsItsAuthorLikesAndPlaysWithElapsedTime() {
        Account author = Cards.signIn(server, "13900000011");
        Account me = Cards.signIn(server, "13900000012");
        CardApi.Card card = Cards.card(server, author, "Good morning", false);
        card.audio = server.server.state.fileUrl("morning.mp3");
        card.duration = 3;
        card.wave = Arrays.asList(0.2, 1.0, 0.5);
        card.likes.put(author.id, 1L);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(card.audio), new ShadowMediaPlayer.MediaInfo(3000, 0));

        VoiceCardDetailActivity activity = open(card);
        assertEquals(author.nickname, text(activity, R.id.card_user_name));
        assertEquals("00:03", text(activity, R.id.wall_card_duration));
        assertEquals("1", text(activity, R.id.card_like_tv));

        activity.findViewById(R.id.card_like_tv).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.card_like_tv).equals("2"));
        assertTrue(card.likes.containsKey(me.id));

        activity.findViewById(R.id.card_play).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.wall_card_play_duration).equals("00:01/"));
    }
}

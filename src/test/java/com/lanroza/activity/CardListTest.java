/*
 * Robolectric test of the liked-card rows on the choicest screen, driven against the local server.
 * It seeds two cards by one author, both liked by the signed-in user. The later like, on the
 * richer card, should appear first, and that card carries an album, audio, duration and wave. It
 * then clicks each control of that first row and checks the row's text, the server's like map, the
 * dialogs and the started intents. Last, it reads the adapter's private player by reflection to
 * confirm that tearing the activity down resets playback.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.card.CardAdapter;

import localserver.Account;
import localserver.CardApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import testutil.Screens;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card rows (card/CardAdapter) of the choicest screen: the cards the user likes, the latest like first. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void likedCardsPlayInTheirRowsOpenTheirScreensAndStopPlayingOnClose() throws Exception {
        Account author = Cards.signIn(server, "13900000041");
        Account me = Cards.signIn(server, "13900000042");
        CardApi.Card older = Cards.card(server, author, "Liked first", false);
        // Five lines of text make the row long enough to show its expand control.
        CardApi.Card newer = Cards.card(server, author, "one\ntwo\nthree\nfour\nfive", false);
        // The newer card's like is one second later, so it is row 0 and the older card is row 1.
        older.likes.put(me.id, System.currentTimeMillis() - 2000);
        newer.likes.put(me.id, System.currentTimeMillis() - 1000);
        newer.albumId = "5";
        newer.albumTitle = "Trips";
        newer.audio = server.server.state.fileUrl("five.mp3");
        newer.duration = 5;
        newer.wave = Arrays.asList(0.5, 1.0);
        // Gives the shadow media player a 5000 ms entry for the card's audio URL, so playback can
        // advance.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newer.audio), new ShadowMediaPlayer.MediaInfo(5000, 0));

        ActivityController<ChoicestAlbumActivity> controller =
                Robolectric.buildActivity(ChoicestAlbumActivity.class, new Intent().putExtra("type", 6)).setup();
        ChoicestAlbumActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.main_card_list);
        // More than two rows means both cards are in, plus the row the list wraps around them.
        ServerRule.waitFor(() -> list.getAdapter().getCount() > 2);
        // Idling lets the list create its child views so getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(0);
        assertEquals("Liked first", text(list.getChildAt(1), R.id.card_content));
        assertEquals("Trips", text(row, R.id.album_title));
        // A duration of 5 seconds is shown as 00:05.
        assertEquals("00:05", text(row, R.id.play_duration));

        assertEquals(View.VISIBLE, row.findViewById(R.id.expand_view).getVisibility());
        row.findViewById(R.id.expand_view).performClick();
        assertEquals("Test", text(row, R.id.source_view));
        assertTrue(row.findViewById(R.id.source_view).isShown());

        row.findViewById(R.id.play_button).performClick();
        // The progress text is polled until it shows one to nine seconds followed by a slash.
        ServerRule.waitFor(() -> text(row, R.id.play_progress).matches("00:0[1-9]/"));

        // Tapping like on a card already liked removes the like on the server and clears the like
        // label.
        row.findViewById(R.id.card_like).performClick();
        ServerRule.waitFor(() -> text(row, R.id.card_like).isEmpty());
        assertFalse(newer.likes.containsKey(me.id));

        row.findViewById(R.id.view_trans).performClick();
        assertEquals("查看翻译", ((TextView) Screens.findById(R.id.trans_count_view)).getText().toString());
        row.findViewById(R.id.profile_avatar).performClick();
        ServerRule.waitFor(() -> ((TextView) Screens.findById(R.id.nickname_view)).getText().toString().equals(author.nickname));

        row.findViewById(R.id.album_title).performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.card_content).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(newer.id), detail.getStringExtra("card_id"));

        row.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // player is a private field of CardAdapter; the ListView's adapter is a
        // HeaderViewListAdapter, so the CardAdapter is unwrapped first.
        Field field = CardAdapter.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
        assertTrue(player.getCurrentPosition() > 0);
        // After pause, stop and destroy, the player's position is back to 0.
        controller.pause().stop().destroy();
        assertEquals(0, player.getCurrentPosition());
    }
}

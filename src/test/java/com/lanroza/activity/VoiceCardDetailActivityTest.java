/*
 * Checks the voice card detail screen against the local test server. Cards are created in server
 * state through the Cards helper, and the screen is opened with the intent Cards.detail builds.
 * The open helper waits until the card's content is shown before any tap, because taps made before
 * the card loads are ignored. Likes, playback, translations, the author popup, the action buttons,
 * deleting, publishing drafts and cards the server no longer has are each checked. Results are
 * read back from the card and account objects the server holds.
 */
package com.lanroza.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.CardApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceCardDetailActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private VoiceCardDetailActivity open(CardApi.Card card) {
        VoiceCardDetailActivity activity = Robolectric.buildActivity(VoiceCardDetailActivity.class, Cards.detail(card)).setup().get();
        // The content text is filled only once the card has loaded from the server. Waiting for it
        // keeps later taps from being ignored.
        ServerRule.waitFor(() -> !text(activity, R.id.user_card_content).isEmpty());
        return activity;
    }

    @Test
    public void anotherUsersCardShowsItsAuthorLikesAndPlaysWithElapsedTime() {
        Account author = Cards.signIn(server, "13900000011");
        // The second sign-in stays current, so the screen is viewed by a reader who is not the
        // author.
        Account me = Cards.signIn(server, "13900000012");
        CardApi.Card card = Cards.card(server, author, "Good morning", false);
        card.audio = server.server.state.fileUrl("morning.mp3");
        card.duration = 3;
        card.wave = Arrays.asList(0.2, 1.0, 0.5);
        // The author has already liked the card, so the screen starts with a count of 1 and the
        // reader's tap raises it to 2.
        card.likes.put(author.id, 1L);
        // Three seconds of media info matches the card's duration. That lets the elapsed-time
        // label advance through 00:01 to 00:09 while playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(card.audio), new ShadowMediaPlayer.MediaInfo(3000, 0));

        VoiceCardDetailActivity activity = open(card);
        assertEquals(author.nickname, text(activity, R.id.card_user_name));
        assertEquals("00:03", text(activity, R.id.wall_card_duration));
        assertEquals("1", text(activity, R.id.card_like_tv));

        activity.findViewById(R.id.card_like_tv).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.card_like_tv).equals("2"));
        assertTrue(card.likes.containsKey(me.id));

        activity.findViewById(R.id.card_play).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.wall_card_play_duration).matches("00:0[1-9]/"));
    }
    @Test
    public void theDurationIsALengthWhateverTheTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // In a zone at UTC plus 5:30, a 3-second length formatted as a time of day would read
        // 30:03 as minutes and seconds. 00:03 shows it is treated as a length. The old default
        // zone is restored in finally so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Account author = Cards.signIn(server, "13900000041");
            CardApi.Card card = Cards.card(server, author, "Good morning", false);
            card.duration = 3;
            assertEquals("00:03", text(open(card), R.id.wall_card_duration));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tapsWhileTheCardIsNotLoadedAreIgnored() {
        Account author = Cards.signIn(server, "13900000031");
        Cards.signIn(server, "13900000032");
        CardApi.Card card = Cards.card(server, author, "Good morning", false);
        // With the server unreachable the card never loads. Neither the report tap nor the like
        // tap may start anything.
        AppConfig2.serverUrl = "http://127.0.0.1:1/api/";
        VoiceCardDetailActivity activity = Robolectric.buildActivity(VoiceCardDetailActivity.class, Cards.detail(card)).setup().get();
        activity.findViewById(R.id.navigationBarDoneButton).performClick();
        activity.findViewById(R.id.card_like_tv).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTranslationIsAddedListedAndDeleted() {
        Account author = Cards.signIn(server, "13900000013");
        Account me = Cards.signIn(server, "13900000014");
        CardApi.Card card = Cards.card(server, author, "Good morning", false);
        VoiceCardDetailActivity activity = open(card);
        activity.findViewById(R.id.card_trans_tv).performClick();
        TextView label = (TextView) Screens.findById(R.id.card_trans_head_see);
        // Before any translation exists the header shows 查看翻译. After one is added it shows 1条翻译.
        assertEquals("查看翻译", label.getText().toString());

        ((TextView) Screens.findById(R.id.card_trans_et)).setText("早上好");
        Screens.findById(R.id.card_trans_submit).performClick();
        ServerRule.waitFor(() -> label.getText().toString().equals("1条翻译"));
        // Translations are stored on the card by the translator's user id.
        assertEquals("早上好", card.trans.get(me.id).content);
        ListView list = (ListView) Screens.findById(R.id.card_trans_listview);
        // The list has footer rows, so they are subtracted to count only translations.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertTrue(Screens.findText("早上好") != null);

        list.getAdapter().getView(0, null, list).findViewById(R.id.trans_item_del).performClick();
        ServerRule.waitFor(() -> Screens.findText(activity.getString(R.string.no_trans)) != null);
        assertTrue(card.trans.isEmpty());
        // The deleted entry's text is only gone once the main looper has run for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, Screens.findText("早上好"));
    }

    @Test
    public void theAuthorsPopupShowsTheirBriefAndGivesAGemThroughPayment() {
        Account author = Cards.signIn(server, "13900000015");
        // The author's gem count is what the popup shows through the label_gem_num format, here
        // 12.
        author.gems = 12;
        Cards.signIn(server, "13900000016");
        VoiceCardDetailActivity activity = open(Cards.card(server, author, "Good morning", false));

        activity.findViewById(R.id.card_user_avatar).performClick();
        ServerRule.waitFor(() -> ((TextView) Screens.findById(R.id.pop_user_name)).getText().toString().equals(author.nickname));
        assertEquals(String.format(activity.getString(R.string.label_gem_num), "12"), ((TextView) Screens.findById(R.id.pop_get_gem)).getText().toString());
        Screens.findById(R.id.pop_user_give_gem).performClick();
        // Giving a gem opens payment for the author, whose id is passed as uid.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(String.valueOf(author.id), pay.getStringExtra("uid"));
    }

    @Test
    public void theButtonsOfAnotherUsersCardOpenReportPosterAndWords() {
        Account author = Cards.signIn(server, "13900000017");
        Cards.signIn(server, "13900000018");
        VoiceCardDetailActivity activity = open(Cards.card(server, author, "Good morning", false));
        // On another user's card these two buttons open report and poster. The arrays are paired
        // by index.
        int[] buttons = { R.id.navigationBarDoneButton, R.id.navigationBarDoneButton3 };
        Class<?>[] screens = { FeedbackActivity.class, PosterActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // A long press on the text opens the word list with the card's content.
        activity.findViewById(R.id.user_card_content).performLongClick();
        Intent words = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardToWordsActivity.class.getName(), words.getComponent().getClassName());
        assertEquals("Good morning", words.getStringExtra("content"));
    }

    @Test
    public void ownCardIsDeletedAfterConfirming() {
        Account me = Cards.signIn(server, "13900000019");
        // The draft count is set in both places so the check afterwards shows that deleting lowers
        // each to 0.
        me.drafts = 1;
        User.getCurrentUser().setDrafts(1);
        CardApi.Card card = Cards.card(server, me, "Good morning", true);
        List<Intent> deleted = Accounts.listen("com.ralvelin.lanroza.CARD_DEL");
        VoiceCardDetailActivity activity = open(card);
        activity.findViewById(R.id.navigationBarDoneButton2).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardAlbumActivity.class.getName(), album.getComponent().getClassName());
        // On one's own card this button opens the album chooser with type 0.
        assertEquals(0, album.getIntExtra("type", -1));

        activity.findViewById(R.id.navigationBarDoneButton).performClick();
        // Deleting only happens after the confirm dialog's positive button. The screen then
        // finishes and one CARD_DEL broadcast is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(activity::isFinishing);
        assertTrue(CardApi.cards(server.server.state).isEmpty());
        assertEquals(1, deleted.size());
        assertEquals(0, me.drafts);
        assertEquals(0, User.getCurrentUser().getDrafts());
    }

    @Test
    public void aDraftIsPublishedFromItsAlbumAndANonVipUserIsOfferedVipWithinTenMinutes() {
        Account me = Cards.signIn(server, "13900000020");
        CardApi.Card loose = Cards.card(server, me, "No album yet", true);
        VoiceCardDetailActivity activity = open(loose);
        activity.findViewById(R.id.card_act_tv).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardAlbumActivity.class.getName(), chooser.getComponent().getClassName());
        // A draft with no album opens the album chooser with type 5 instead of publishing.
        assertEquals(5, chooser.getIntExtra("type", 0));

        CardApi.Card first = Cards.card(server, me, "First", true);
        CardApi.Card second = Cards.card(server, me, "Second", true);
        // Both drafts share album 5, so each can be published straight from its detail screen.
        first.albumId = second.albumId = "5";
        VoiceCardDetailActivity one = open(first);
        one.findViewById(R.id.card_act_tv).performClick();
        ServerRule.waitFor(() -> first.status.equals("posted"));
        VoiceCardDetailActivity two = open(second);
        two.findViewById(R.id.card_act_tv).performClick();
        // The second publish right after the first, from a non-VIP account, opens payment with
        // pay_action post_card and leaves the card a draft.
        ServerRule.waitFor(() -> shadowOf(two).peekNextStartedActivity() != null);
        Intent pay = shadowOf(two).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("post_card", pay.getStringExtra("pay_action"));
        assertEquals("draft", second.status);
        // Making the account VIP with an expiry far off lets the same tap publish the second
        // draft.
        me.isVip = 1;
        me.expiresIn = "2099-12-31";
        two.findViewById(R.id.card_act_tv).performClick();
        ServerRule.waitFor(() -> second.status.equals("posted"));
    }

    @Test
    public void aCardTheServerNoLongerHasClosesWithItsMessage() {
        Cards.signIn(server, "13900000021");
        CardApi.Card gone = new CardApi.Card();
        // An id the server has no card for makes the screen show its message and finish after
        // about a second.
        gone.id = 12345;
        VoiceCardDetailActivity activity = Robolectric.buildActivity(VoiceCardDetailActivity.class, Cards.detail(gone)).setup().get();
        ServerRule.waitFor(() -> Screens.findText("此卡片内容已不存在") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}

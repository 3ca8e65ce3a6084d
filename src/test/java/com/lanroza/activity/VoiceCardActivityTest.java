/*
 * Covers recording voice cards against the local test server, with the Microphone shadow standing
 * in for audio input. The tests cover seed sentences and topics, the speech token, the two ways of
 * recording, the length rules, and editing or re-recording cards. A recorded take is sent with
 * iv_send, and the server's card store from CardApi is read back to check owner, origin, status
 * and duration. Durations are checked by turning the raw PCM file's byte count into seconds and
 * comparing with the decoded MP3, allowing for the encoder's added frames.
 */
package com.lanroza.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;

import localserver.Account;
import localserver.CardApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.Microphone;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class VoiceCardActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Taps record, lets the timer pass a second, taps stop and waits for the MP3. */
    private static void record(VoiceCardActivity activity) {
        activity.findViewById(R.id.iv_stop).performClick();
        // The same button starts and stops recording. Waiting for a tip between 00:01 and 00:09
        // keeps the take past one second, the shortest take that is kept.
        ServerRule.waitFor(() -> text(activity, R.id.tv_tip).matches("00:0[1-9]"));
        activity.findViewById(R.id.iv_stop).performClick();
        // The send button becomes visible only once the take is stopped and encoded.
        ServerRule.waitFor(() -> activity.findViewById(R.id.iv_send).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRecordedSeedCardIsUploadedAsItsMp3AndOpensTheAlbumChooser() throws Exception {
        Account me = Cards.signIn(server, "13900000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        // The seed sentence is loaded into mImageView18 when the screen opens, so recording waits
        // until it is there.
        ServerRule.waitFor(() -> !text(activity, R.id.mImageView18).isEmpty());

        record(activity);
        // The recorded MP3 is kept under the signed-in user's id.
        String mp3Path = AppConfig2.audioPath + me.id + "/voice_card.mp3";
        // Robolectric's player needs media info for that path. One second, with no preparation
        // delay, lets playback end and reset the tip to 00:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3Path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.iv_play).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.tv_tip).equals("00:00"));
        activity.findViewById(R.id.iv_send).performClick();
        ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardAlbumActivity.class.getName(), next.getComponent().getClassName());
        // A new card opens the album chooser with type 1.
        assertEquals(1, next.getIntExtra("type", 0));
        CardApi.Card card = CardApi.cards(server.server.state).get(Integer.parseInt(next.getStringExtra("card_id")));
        assertEquals(me.id, card.uid);
        // A card recorded over a seed sentence keeps the seed's id as its origin, here s1, and
        // starts as a draft.
        assertEquals("s1", card.originId);
        assertEquals("draft", card.status);
        assertEquals(1, User.getCurrentUser().getCard_count());
        // The draft is counted in both places: the cached user's card count and the server
        // account's drafts.
        assertEquals(1, me.drafts);
        // the server's MP3 holds the recorded PCM (44.1 kHz stereo, 16 bit)
        File pcm = new File(AppConfig2.audioPath + "record/voice_card/voice_card.pcm");
        // 44,100 frames a second of 2 channels at 2 bytes each is 176,400 bytes a second. A
        // 211,680-byte file is therefore 1.2 seconds.
        double recorded = pcm.length() / 176400.0;
        String stored = card.audio.substring(card.audio.lastIndexOf('/') + 1);
        byte[] mp3 = Files.readAllBytes(server.server.state.filesDir.resolve(stored));
        // The decoded MP3 must last the PCM time plus about 0.06 seconds for the encoder's extra
        // frames, give or take 0.04.
        assertEquals(recorded + 0.06, CardApi.mp3(mp3, new ArrayList<>()), 0.04);
        assertEquals(CardApi.mp3(mp3, new ArrayList<>()), card.duration, 0);
        assertTrue(recorded > 0.5);
    }
    @Test
    public void seedsFollowTheChosenTopicAndTheSpeechTokenIsFetchedOnce() {
        Cards.signIn(server, "13900000002");
        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        // The first seed shown for the default topic starts with The band.
        ServerRule.waitFor(() -> text(activity, R.id.mImageView18).startsWith("The band"));

        activity.findViewById(R.id.tvRemake).performClick();
        // Remake swaps in the next seed of the same topic.
        ServerRule.waitFor(() -> text(activity, R.id.mImageView18).startsWith("Our team"));
        activity.findViewById(R.id.tvNewGen).performClick();
        // The topic list opens through posted work, so the main looper is idled before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        View topic = Screens.findText(activity.getString(R.string.hot_event));
        ListView topics = (ListView) topic.getParent();
        // Position 1 of the topic list is the one beside the hot_event entry, the topic whose seed
        // starts with Thousands and whose label is City news.
        topics.performItemClick(topic, 1, 1);
        ServerRule.waitFor(() -> text(activity, R.id.mImageView18).startsWith("Thousands"));
        assertEquals("City news", text(activity, R.id.mImageView26));

        // The server records every speech token it issues, so counting them shows how often the
        // app fetched one.
        Map<String, String> issued = server.server.state.bucket("speech_tokens", HashMap::new);
        SharedPreferences prefs = activity.getSharedPreferences(AppConfig2.tokenPrefsName, Context.MODE_PRIVATE);
        ServerRule.waitFor(() -> issued.containsKey(prefs.getString(AppConfig2.tokenKey, "")));
        // The stored token has an expiry time later than now, which lets a second screen reuse it.
        assertTrue(prefs.getLong(AppConfig2.tokenExpireKey, 0) > System.currentTimeMillis());
        Robolectric.buildActivity(VoiceCardActivity.class).setup();
        ServerRule.waitFor(() -> text(activity, R.id.mImageView18).length() > 0);
        // Building a second recording screen issues no new token, because the stored one has not
        // expired.
        assertEquals(1, issued.size());
    }

    @Test
    public void remakeWithoutASeedIsIgnored() {
        Cards.signIn(server, "13900000008");
        // Port 1 on the loopback address cannot be reached, so no seed ever loads.
        AppConfig2.serverUrl = "http://127.0.0.1:1/api/";
        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        activity.findViewById(R.id.tvRemake).performClick();
        // Remake with no seed changes nothing and leaves the sentence empty.
        assertEquals("", text(activity, R.id.mImageView18));
    }

    @Test
    public void theSpeechRecognizerTakeIsUploadedAsA16kHzMp3() throws Exception {
        Cards.signIn(server, "13900000003");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        ServerRule.waitFor(() -> !text(activity, R.id.mImageView18).isEmpty());
        // This check box switches recording to the speech recognizer path.
        activity.findViewById(R.id.cb_offline_speech).performClick();

        record(activity);
        // The sentence field is empty after this take.
        assertEquals("", text(activity, R.id.mImageView18));
        activity.findViewById(R.id.iv_send).performClick();
        ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        CardApi.Card card = CardApi.cards(server.server.state).values().iterator().next();
        // A take not recorded over a seed has an empty origin.
        assertEquals("", card.originId);
        // At 16,000 frames a second and 2 bytes each, the file holds 32,000 bytes a second. A
        // 24,000-byte file is 0.75 seconds.
        double recorded = new File(AppConfig2.audioPath + AppConfig2.userId + "/voice_card/temp_voice_card.pcm").length() / 32000.0;
        // the MP3 is longer by the encoder's first frame, delay and padding
        assertEquals(recorded + 0.08, card.duration, 0.06);
        // The take must be longer than half a second, and the card must carry a non-empty wave.
        assertTrue(recorded > 0.5 && !card.wave.isEmpty());
    }

    @Test
    public void aTakeUnderOneSecondIsDroppedAndOneReachingAMinuteStopsByItself() throws Exception {
        Cards.signIn(server, "13900000004");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        ServerRule.waitFor(() -> !text(activity, R.id.mImageView18).isEmpty());

        activity.findViewById(R.id.iv_stop).performClick();
        // Stopping straight after starting makes a take under one second. It is dropped: a
        // too-short notice shows, the tip goes back to speak and send stays hidden.
        activity.findViewById(R.id.iv_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.findText(activity.getString(R.string.speak_too_short)) != null);
        assertEquals(activity.getString(R.string.speak), text(activity, R.id.tv_tip));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_send).getVisibility());

        activity.findViewById(R.id.iv_stop).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.tv_tip).matches("00:0[1-9]"));
        // Setting the private elapsedTime field to 59 seconds brings the timer to the one-minute
        // mark at its next tick. There the recording stops by itself and shows send without
        // another tap.
        Field elapsed = VoiceCardActivity.class.getDeclaredField("elapsedTime");
        elapsed.setAccessible(true);
        elapsed.setLong(activity, 59_000);
        ServerRule.waitFor(() -> activity.findViewById(R.id.iv_send).getVisibility() == View.VISIBLE);
    }
    @Test
    public void editingOnesOwnCardSavesItInPlace() {
        Account me = Cards.signIn(server, "13900000005");
        // The last argument is false here, as for every card not created as a draft in these
        // tests.
        CardApi.Card card = Cards.card(server, me, "Good morning", false);
        // The card needs an audio URL on the local server for the detail screen to load it fully.
        card.audio = server.server.state.fileUrl("morning.mp3");
        // Collects every EDIT_CARD broadcast so the test can check which card it names.
        List<Intent> edited = Accounts.listen("com.ralvelin.lanroza.EDIT_CARD");
        VoiceCardDetailActivity detail = Robolectric.buildActivity(VoiceCardDetailActivity.class, Cards.detail(card)).setup().get();
        ServerRule.waitFor(() -> detail.findViewById(R.id.navigationBarDoneButton1).isShown());
        // On one's own card this button opens the recorder with the card's text instead of a seed.
        detail.findViewById(R.id.navigationBarDoneButton1).performClick();

        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ServerRule.waitFor(() -> text(activity, R.id.mImageView18).equals("Good morning"));
        ((TextView) activity.findViewById(R.id.mImageView18)).setText("Good evening");
        activity.findViewById(R.id.iv_send).performClick();
        ServerRule.waitFor(activity::isFinishing);

        assertEquals("Good evening", card.content);
        // Editing rewrites the card's content in place: the store still holds exactly one card.
        assertEquals(1, CardApi.cards(server.server.state).size());
        assertEquals(String.valueOf(card.id), edited.get(0).getStringExtra("card_id"));
        // the detail screen reloads on EDIT_CARD
        ServerRule.waitFor(() -> ((TextView) detail.findViewById(R.id.user_card_content)).getText().toString().equals("Good evening"));
    }

    @Test
    public void iSayRecordsAnotherUsersCardAsANewCardOfMineWithItsOrigin() {
        // Both accounts sign in, and the later one, me, stays signed in as the card's reader.
        Account author = Cards.signIn(server, "13900000006");
        Account me = Cards.signIn(server, "13900000007");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CardApi.Card card = Cards.card(server, author, "Good night", false);
        VoiceCardDetailActivity detail = Robolectric.buildActivity(VoiceCardDetailActivity.class, Cards.detail(card)).setup().get();
        ServerRule.waitFor(() -> detail.findViewById(R.id.card_I_say).isShown());
        detail.findViewById(R.id.card_I_say).performClick();

        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ServerRule.waitFor(() -> text(activity, R.id.mImageView18).equals("Good night"));
        record(activity);
        activity.findViewById(R.id.iv_send).performClick();
        ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Sending creates a new card owned by the reader, with the author's card id as its origin.
        // The author's card keeps its text.
        CardApi.Card mine = CardApi.cards(server.server.state).get(Integer.parseInt(shadowOf(activity).getNextStartedActivity().getStringExtra("card_id")));
        assertEquals(me.id, mine.uid);
        assertEquals(String.valueOf(card.id), mine.originId);
        assertEquals("Good night", card.content);
        assertTrue(mine.duration > 0.5);
    }
}

package com.lanroza.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cards.Microphone.class)
public class VoiceCardActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(VoiceCardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps record, lets the timer reach the given label, taps stop and waits for the MP3. */
    private static void record(VoiceCardActivity activity, String until) {
        activity.findViewById(R.id.iv_stop).performClick();
        ServerRule.waitFor(() -> text(activity, R.id.tv_tip).equals(until));
        activity.findViewById(R.id.iv_stop).performClick();
        ServerRule.waitFor(() -> activity.findViewById(R.id.iv_send).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRecordedSeedCardIsUploadedAsItsMp3AndOpensTheAlbumChooser() throws Exception {
        Account me = Cards.signIn(server, "13900000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCardActivity activity = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        ServerRule.waitFor(() -> !text(activity, R.id.mImageView18).isEmpty());

        record(activity, "00:01");
        activity.findViewById(R.id.iv_send).performClick();
        ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardAlbumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", 0));
        CardApi.Card card = CardApi.cards(server.server.state).get(Integer.parseInt(next.getStringExtra("card_id")));
        assertEquals(me.id, card.uid);
        assertEquals("s1", card.originId);
        assertEquals("draft", card.status);
        assertEquals(1, User.getCurrentUser().getCard_count());
        assertEquals(1, me.drafts);
        // the server's MP3 holds the recorded PCM (44.1 kHz stereo, 16 bit)
        File pcm = new File(AppConfig2.audioPath + "record/voice_card/voice_card.pcm");
        double recorded = pcm.length() / 176400.0;
        String stored = card.audio.substring(card.audio.lastIndexOf('/') + 1);
        byte[] mp3 = Files.readAllBytes(server.server.state.filesDir.resolve(stored));
        assertEquals(recorded, CardApi.mp3(mp3, new ArrayList<>()), 0.1);
        assertEquals(recorded, card.duration, 0.1);
        assertTrue(recorded > 0.5);
    }
}

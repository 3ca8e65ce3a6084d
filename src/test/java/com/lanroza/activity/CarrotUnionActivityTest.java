/*
 * Robolectric tests that drive the union application form, CarrotUnionActivity, against a local
 * server, from filling its text rows through submission and review. A language reading is recorded
 * in RecordCarrotUnionActivity and handed back to the form. Photos reach the form through
 * AppConfig2.pendingPaths, which it takes up on resume. Each test signs in a fresh user before it
 * runs and reads the server's "unions" bucket, keyed by account id, to check what a submission
 * stored. The form's status title, its button label and whether rows still take input show the
 * review state after each step.
 */
package com.lanroza.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CarrotUnion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import testutil.Microphone;
import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static com.lanroza.activity.Accounts.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

/**
 * The Microphone shadow is installed for every test here, so the recorder's audio capture goes
 * through it instead of real hardware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class CarrotUnionActivityTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own server and an empty
     * state.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private SignedIn user;
    /**
     * The test writes into this map (a seeded application) and reads the form's submissions from
     * it, so it relies on getting the same map the server state keeps under "unions".
     */
    private Map<Integer, Map<String, Object>> unions;

    /**
     * Runs before each test, so every test starts with a new account already signed in on the app.
     */
    @Before
    public void signedIn() {
        user = new SignedIn(server);
        Accounts.signIn(user.account, user.token);
        unions = server.server.state.bucket("unions", HashMap::new);
    }

    /** The form's row at this position, bound as the list binds it. */
    private static View row(CarrotUnionActivity form, int position) {
        // A null convertView makes the adapter inflate and bind a new row on each call, so the
        // view is a snapshot: after the form changes, call row again to see the new binding.
        ListView list = form.findViewById(R.id.detail_list);
        return form.detailAdapter.getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The title message view holds the review-status text, which the tests compare per status.
     */
    private static String status(CarrotUnionActivity form) {
        return ((TextView) form.findViewById(R.id.col_blacklist_numbertellseller_title_msg)).getText().toString();
    }

    /**
     * Writes a zero-filled file of the given size into the app's files directory; a size of 0
     * gives the empty photo that the server refuses.
     */
    private static File file(String name, int bytes) throws IOException {
        File f = new File(context().getFilesDir(), name);
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    /**
     * Kept so a test can pause and resume the same form, which is when it takes up pending photo
     * paths.
     */
    private ActivityController<CarrotUnionActivity> controller;

    /**
     * Opens the form as the settings list does (item 8), so it receives whatever extras the
     * settings screen puts on its intent. The controller is stored for later lifecycle calls.
     */
    private CarrotUnionActivity openFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((ListView) settings.findViewById(R.id.lv_main_list)).performItemClick(null, 8, 8);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(CarrotUnionActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        return controller.get();
    }

    /**
     * While a submission is in flight the button is dimmed to 0.6; the wait ends only when it is
     * back to 1 and the reloaded info reads WAITING, and idle() then runs the UI updates posted on
     * the main looper.
     */
    private void submitAndWait(CarrotUnionActivity form) {
        form.saveButton.performClick();
        assertEquals(0.6f, form.saveButton.getAlpha(), 0.01);
        waitFor(() -> form.saveButton.getAlpha() == 1f && "WAITING".equals(form.unionInfo == null ? null : form.unionInfo.union_status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anApplicationWithARecordingAndPhotosIsSubmittedThenReadOnly() throws IOException {
        CarrotUnionActivity form = openFromSettings();
        assertEquals("填写资料并提交审核", status(form));
        assertEquals("提交审核", form.saveButton.getText().toString());
        String[] values = { "张三", "110101199001011234", "13800001111", "zhangsan", "工商银行", "6222000011112222" };
        for (int i = 0; i < 6; i++) {
            ((TextView) row(form, i).findViewById(R.id.edit1)).setText(values[i]);
        }
        // All six text rows are filled, yet without a recording the submission is refused with a
        // message asking for at least one language recording.
        form.saveButton.performClick();
        assertTrue(Screens.allTexts().contains("请至少添加一段语言录音"));

        // a language recording, its language picked from union_languages
        row(form, 7).findViewById(R.id.title).performClick();
        waitFor(() -> Screens.findText("日语") != null);
        View english = Screens.findText("英语");
        ((ListView) english.getParent()).performItemClick(english, 0, 0);
        assertEquals("英语|未录制", text(row(form, 7), R.id.title) + "|" + text(row(form, 7), R.id.subtitle));
        row(form, 7).findViewById(R.id.subtitle).performClick();
        Intent record = shadowOf(form).getNextStartedActivity();
        assertEquals(RecordCarrotUnionActivity.class.getName(), record.getComponent().getClassName());
        RecordCarrotUnionActivity recorder = recordAReading(record);
        assertTrue(recorder.isFinishing());
        assertEquals("英语|已录制", text(row(form, 7), R.id.title) + "|" + text(row(form, 7), R.id.subtitle));
        assertTrue(form.dirty);

        // photos from the picker (written to AppConfig2.pendingPaths), one deleted in the viewer
        while (shadowOf(form).getNextStartedActivity() != null) {
            // the permission requests so far
        }
        // Earlier started activities (the permission requests) were drained above, so the next
        // started activity read here is the photo picker. Granting the storage permission is what
        // lets row 10 open it.
        row(form, 10).findViewById(R.id.title).performClick();
        ShadowActivity.PermissionsRequest storage = shadowOf(form).getLastRequestedPermission();
        form.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(SelectPhotoActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // Three photo files of 100, 200 and 300 bytes; the pause and resume make the form take all
        // of them and empty the shared list.
        for (int i = 1; i <= 3; i++) {
            AppConfig2.pendingPaths.add(file("photo" + i + ".jpg", 100 * i).getPath());
        }
        controller.pause().resume();
        assertTrue(AppConfig2.pendingPaths.isEmpty());
        // Deleting photo 1 in the viewer leaves two photos, which with the recording makes the
        // three attach items checked below.
        LocalBroadcastManager.getInstance(form).sendBroadcast(new Intent("com.ralvelin.lanroza.DELETE_PHOTO").putExtra("position", 1));
        shadowOf(Looper.getMainLooper()).idle();

        submitAndWait(form);
        Map<String, Object> stored = unions.get(user.account.id);
        assertEquals("6222000011112222", stored.get("bank_account"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) stored.get("attach_items");
        assertEquals(3, items.size());
        // The recording is the item with lang_id "1"; its duration must be at least 1 because
        // about 1.3 s was recorded.
        Map<String, Object> recording = items.stream().filter(a -> "1".equals(a.get("lang_id"))).findFirst().get();
        assertEquals("1", recording.get("rid"));
        assertTrue((int) recording.get("duration") >= 1);
        assertTrue(Screens.allTexts().contains("提交成功！"));

        // reloaded: under review, read-only
        assertEquals("正在审核中", status(form));
        assertEquals("保存修改", form.saveButton.getText().toString());
        assertFalse(row(form, 0).findViewById(R.id.edit1).isEnabled());
        assertFalse(row(form, 8).findViewById(R.id.title).hasOnClickListeners());
    }

    /** Reads the text aloud, listens to it, and completes: the recording goes back to the form. */
    private RecordCarrotUnionActivity recordAReading(Intent intent) {
        // Waits until the reading text has loaded into the hint before recording.
        RecordCarrotUnionActivity recorder = Robolectric.buildActivity(RecordCarrotUnionActivity.class, intent).setup().get();
        waitFor(() -> recorder.hintView.getText().toString().startsWith("Good morning!"));
        View record = recorder.findViewById(R.id.iv_record_carrot_union_record);
        record.performClick();
        // the user allows the microphone but not the storage
        ShadowActivity.PermissionsRequest asked = shadowOf(recorder).getLastRequestedPermission();
        // The first tap asks for two permissions with the microphone at index 1. Results are given
        // in that order, denied then granted, with request code 3, so only the microphone is
        // allowed.
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[1]);
        recorder.onRequestPermissionsResult(3, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        record.performClick();
        // Records for at least 1.3 s of real time, which makes the stored duration at least 1
        // second.
        long end = System.currentTimeMillis() + 1300;
        waitFor(() -> System.currentTimeMillis() > end);
        record.performClick();
        View done = recorder.findViewById(R.id.btn_header_right);
        waitFor(() -> done.getAlpha() == 1f);
        // The recording is only done once the header button is back to full alpha; the file must
        // then exist and be non-empty.
        File mp3 = new File(AppConfig2.audioPath + AppConfig2.userId + "/carror_union_1.mp3");
        assertTrue(mp3.length() > 0);

        // The shadow player can only play a source it has been told about; here 1000 ms long, so
        // after idling 2 s playback has ended and the animated play icon is replaced.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        recorder.findViewById(R.id.rl_record_carrot_union_play).performClick();
        ImageView play = recorder.findViewById(R.id.iv_play);
        assertTrue(((AnimationDrawable) play.getDrawable()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(play.getDrawable() instanceof AnimationDrawable);
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void eachReviewStatusMakesTheFormReadOnlyUntilReEdited() {
        // Each review status with the title text it should show; PASSED and ONLINE share one text,
        // FAILED and OFFLINE another.
        String[][] statuses = { { "WAITING", "正在审核中" }, { "PASSED", "审核已通过" }, { "ONLINE", "审核已通过" },
                { "FAILED", "审核未通过" }, { "OFFLINE", "审核未通过" } };
        for (String[] status : statuses) {
            CarrotUnion union = new CarrotUnion();
            union.union_id = "1";
            union.realname = "张三";
            union.union_status = status[0];
            union.attach_items = new ArrayList<>();
            // The form is built straight from a "content" extra, without the settings screen or
            // the server, so only the status decides what is shown.
            CarrotUnionActivity form = Robolectric.buildActivity(CarrotUnionActivity.class, new Intent().putExtra("content", union)).setup().get();
            assertEquals(status[0], status[1], status(form));
            assertFalse(status[0], row(form, 0).findViewById(R.id.edit1).isEnabled());
            assertFalse(status[0], row(form, 7).findViewById(R.id.title).hasOnClickListeners());
        }
    }

    @Test
    public void aReEditedApplicationCompletesItsSaveWhenAnUploadFails() throws IOException {
        // A failed application already on the server, with one recording and one photo among its
        // attach items.
        Map<String, Object> union = new HashMap<>(Map.of("union_id", "1", "realname", "张三", "idcard_no", "110101199001011234",
                "cellphone", "13800001111", "wechat_id", "zs", "deposit_bank", "工商银行", "bank_account", "6222", "union_status", "FAILED"));
        union.put("attach_items", new ArrayList<>(List.of(
                Map.of("att_id", "1", "attach", server.server.state.fileUrl("r.mp3"), "duration", 3, "lang_id", "1", "lang_name", "英语", "rid", "1"),
                Map.of("att_id", "2", "attach", server.server.state.fileUrl("a.jpg"), "duration", 0))));
        unions.put(user.account.id, union);
        CarrotUnionActivity form = openFromSettings();
        assertEquals("审核未通过", status(form));

        reEdit(form);
        assertEquals("重新提交", form.saveButton.getText().toString());
        assertTrue(row(form, 0).findViewById(R.id.edit1).isEnabled());

        // one new photo, one the server refuses (empty): the save still completes
        AppConfig2.pendingPaths.add(file("new.jpg", 50).getPath());
        AppConfig2.pendingPaths.add(file("empty.jpg", 0).getPath());
        controller.pause().resume();
        submitAndWait(form);
        assertEquals(3, form.uploadTotal);
        assertEquals(3, form.uploadDone);
        assertEquals(3, ((List<?>) unions.get(user.account.id).get("attach_items")).size());
        assertEquals("正在审核中", status(form));

        // re-edited again with nothing new: the edit alone completes the save
        reEdit(form);
        submitAndWait(form);
        assertEquals(1, form.uploadDone);
        assertEquals(1, form.uploadTotal);
    }

    /**
     * On a read-only form the save button asks whether to edit again; its positive button unlocks
     * the rows, and the label becomes resubmit.
     */
    private static void reEdit(CarrotUnionActivity form) {
        form.saveButton.performClick();
        AlertDialog reEdit = ShadowAlertDialog.getLatestAlertDialog();
        reEdit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

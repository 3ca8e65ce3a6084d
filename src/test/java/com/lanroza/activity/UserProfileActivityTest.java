/*
 * Checks the profile editor against the local test server: editing the nickname, gender and
 * avatar, and what is refused. Each test starts from an account created and signed in by the setup
 * method, with the account object kept so server-side changes can be read straight from it. Saving
 * runs off the main thread, so results are polled with waitFor. The cached User is checked
 * alongside the server account, because the screen updates both.
 */
package com.lanroza.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import localserver.Account;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static com.lanroza.activity.Accounts.text;
import static com.lanroza.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Account account;

    @Before
    public void signedIn() {
        // addUser returns the session token and puts the created account in the one-slot array.
        Account[] out = new Account[1];
        String token = server.addUser("13800000021", "secret21", out);
        account = out[0];
        Accounts.signIn(account, token);
    }

    /**
     * Depth-first search of the view tree for the first NumberPicker. It returns null if there is
     * none. The loop condition rechecks instanceof, so any view that is not a ViewGroup is
     * searched zero times.
     */
    private static NumberPicker find(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aUserEditsNicknameGenderAndAvatar() throws Exception {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertEquals(context().getString(R.string.save_modify), text(profile, R.id.ensure_btn));
        assertEquals(account.nickname, text(profile, R.id.nickname_edt));
        type(profile, R.id.nickname_edt, "新昵称");

        profile.findViewById(R.id.gender_edt).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // In the gender picker, value 2 is the one the next assertion shows as female.
        find(picker.getWindow().getDecorView()).setValue(2);
        Screens.findText("OK").performClick();
        assertEquals(context().getString(R.string.female), text(profile, R.id.gender_edt));

        // The storage permission asked for, granted; an image picked; no crop app here.
        profile.findViewById(R.id.avatar).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 with a granted result is what makes the profile start the image picker
        // checked next.
        profile.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = new File(profile.getCacheDir(), "picked.png");
        // A real 40 by 40 PNG in the cache directory gives the picked Uri a file the app can
        // decode.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric now throws ActivityNotFoundException for intents that no activity resolves,
        // so the crop intent cannot be resolved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        profile.findViewById(R.id.ensure_btn).performClick();
        // Saving is asynchronous and the screen finishes when it succeeds, so the test waits for
        // that before reading the account.
        waitFor(profile::isFinishing);
        assertEquals("新昵称", account.nickname);
        assertEquals("F", account.gender);
        // The uploaded avatar gets a URL on the local server at 127.0.0.1.
        assertTrue(account.avatar.startsWith("http://127.0.0.1:"));
        waitFor(() -> "新昵称".equals(User.getCurrentUser().getNickname()));
        assertEquals(account.avatar, User.getCurrentUser().getAvatar());
    }

    @Test
    public void aGmMayNotChangeGenderAndATakenNicknameIsRefused() {
        // The GM flag is set both on the server account and on the cached user, so the screen sees
        // it without reloading.
        account.gm = 1;
        User.getCurrentUser().setGm(1);
        Account[] other = new Account[1];
        server.addUser("13800000022", "secret22", other);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.gender_edt).performClick();
        assertEquals(context().getString(R.string.hint_gm_can_not_change_gender), ShadowToast.getTextOfLatestToast());

        // The nickname of a second existing account is typed, which the server refuses as taken.
        type(profile, R.id.nickname_edt, other[0].nickname);
        profile.findViewById(R.id.ensure_btn).performClick();
        waitFor(() -> context().getString(R.string.hint_user_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());
        // Refusal leaves the nickname at the default form shown here, user followed by the account
        // id.
        assertEquals("user" + account.id, account.nickname);
    }
}

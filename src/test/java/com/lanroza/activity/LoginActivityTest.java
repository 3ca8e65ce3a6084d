/*
 * Covers the login, registration and password-reset screens against a per-test local server,
 * starting signed out. Accounts are seeded with server.addUser, text goes in through
 * Accounts.type, and buttons are clicked directly. Local field checks are asserted right after the
 * click, while anything the server answers is waited on with waitFor, either for a shown string or
 * for a screen finishing. Each screen opened from another is built from the intent the shadow of
 * its opener recorded, so a flow runs through login, register, profile and reset in order.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.AccountApi;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static com.lanroza.activity.Accounts.text;
import static com.lanroza.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void loggedOut() {
        Accounts.signOut();
    }

    /**
     * Builds a new login screen, fills both fields and presses the login button; the result
     * arrives asynchronously, so callers wait on it.
     */
    private LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_txt, phone);
        type(login, R.id.password_txt, password);
        login.findViewById(R.id.right_btn).performClick();
        return login;
    }

    /**
     * Resolves the string resource and waits until some visible view shows it, since server
     * replies come on other threads.
     */
    private static void waitForText(int stringId) {
        final String text = context().getString(stringId);
        waitFor(() -> Screens.findText(text) != null);
    }

    @Test
    public void aUserLogsInWithPhoneAndPassword() {
        Account[] account = new Account[1];
        // addUser fills account[0] through the one-element array.
        server.addUser("13800000011", "secret11", account);
        String id = String.valueOf(account[0].id);
        List<Intent> logins = Accounts.listen("com.ralvelin.lanroza.USER_LOGIN");

        LoginActivity login = login("13800000011", "secret11");
        // Finishing and the stored user id are both waited on, because the session is set up after
        // the reply arrives.
        waitFor(login::isFinishing);
        waitFor(() -> id.equals(AppConfig2.userId));

        // The session is saved to the user_info preferences, one USER_LOGIN broadcast goes out,
        // the per-user database user_<id>.db exists, and MainActivity starts with f=1.
        assertEquals(id, context().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_id", ""));
        assertEquals(1, logins.size());
        assertTrue(context().getDatabasePath("user_" + id + ".db").exists());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("f", 0));
    }

    @Test
    public void loginChecksTheFieldsAndShowsTheServersRefusals() {
        server.addUser("13800000012", "secret12", null);
        // A seven-digit phone and an empty password fail the local checks, so both error texts are
        // set right after the click without waiting.
        LoginActivity login = login("1380000", "");
        assertEquals(context().getString(R.string.mobile_error), text(login, R.id.phone_err));
        assertEquals(context().getString(R.string.password_cant_blank), text(login, R.id.pwd_err));

        // A wrong password yields wrong_pwd, an unknown phone login_fail, and after both the
        // screen stays open with no user logged in.
        login = login("13800000012", "wrong12");
        waitForText(R.string.wrong_pwd);
        login = login("13900000012", "secret12");
        waitForText(R.string.login_fail);
        assertFalse(login.isFinishing());
        assertFalse(User.getCurrentUser().logined());
    }

    @Test
    public void aNewUserRegistersWithAnSmsCodeAndIsLoggedIn() {
        String phone = "13800000013";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_link).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.phone, phone);
        register.findViewById(R.id.send_picode).performClick();
        waitForText(R.string.send_pcode_ok);
        // A send button label ending in "s" shows the resend countdown has started.
        waitFor(() -> text(register, R.id.send_picode).endsWith("s"));
        type(register, R.id.password, "secret13");
        type(register, R.id.ensure_password, "secret13");
        // smsSentTo reads the code the server recorded for this phone, so the test types the real
        // code.
        type(register, R.id.smscode, AccountApi.smsSentTo(server.server.state, phone));
        register.findViewById(R.id.next_step).performClick();

        Intent next = shadowOf(register).getNextStartedActivity();
        // Registration opens the profile as type 1, labelled to complete registration with the
        // extra fields hidden.
        assertEquals(1, next.getIntExtra("type", 0));
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, next).setup().get();
        assertEquals(context().getString(R.string.complete_register), text(profile, R.id.ensure_btn));
        assertEquals(View.GONE, profile.findViewById(R.id.extra_fields_layout).getVisibility());
        type(profile, R.id.nickname_edt, "小明");
        profile.findViewById(R.id.ensure_btn).performClick();

        // REGISTER_OK closes the register screens and logs the new user in.
        waitFor(login::isFinishing);
        assertTrue(profile.isFinishing());
        assertTrue(register.isFinishing());
        // The account is looked up on the server by phone to check the nickname was stored and
        // matches the current user's id.
        Account account = server.server.state.findByPhone(phone);
        assertEquals("小明", account.nickname);
        assertEquals(String.valueOf(account.id), User.getCurrentUser().getUser_id());
    }

    @Test
    public void registrationChecksPasswordsCodeAndExistingUsers() {
        Account[] taken = new Account[1];
        server.addUser("13800000014", "secret14", taken);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.phone, "13800000014");
        register.findViewById(R.id.send_picode).performClick();
        // An already registered phone is refused when a code is requested.
        waitForText(R.string.user_unessential);

        String phone = "13800000015";
        type(register, R.id.phone, phone);
        register.findViewById(R.id.send_picode).performClick();
        waitForText(R.string.send_pcode_ok);
        String code = AccountApi.smsSentTo(server.server.state, phone);
        type(register, R.id.password, "secret15");
        type(register, R.id.ensure_password, "secret16");
        // The wrong code is whichever of two six-digit strings differs from the real one, so it
        // can never match.
        type(register, R.id.smscode, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.next_step).performClick();
        // Each correction exposes the next check: mismatched passwords, then the wrong code, then
        // the too-short password, and no screen is started meanwhile.
        assertEquals(context().getString(R.string.two_passwords_not_equal), text(register, R.id.ensure_password_error_text));
        type(register, R.id.ensure_password, "secret15");
        register.findViewById(R.id.next_step).performClick();
        assertEquals(context().getString(R.string.invalid_sms_code), text(register, R.id.smscode_error_text));
        type(register, R.id.password, "short");
        register.findViewById(R.id.next_step).performClick();
        assertEquals(context().getString(R.string.password_invalid), text(register, R.id.password_error_text));
        assertEquals(null, shadowOf(register).getNextStartedActivity());

        // The right code; the nickname is someone else's.
        type(register, R.id.password, "secret15");
        type(register, R.id.smscode, code);
        register.findViewById(R.id.next_step).performClick();
        // With the right code the profile opens; a nickname already taken shows the
        // hint_user_exist toast and no account is created for the phone.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
        type(profile, R.id.nickname_edt, taken[0].nickname);
        profile.findViewById(R.id.ensure_btn).performClick();
        waitFor(() -> context().getString(R.string.hint_user_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.server.state.findByPhone(phone));
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCode() {
        Account[] account = new Account[1];
        server.addUser("13800000016", "oldpass16", account);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_input).performClick();
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(forgot, R.id.phone_input, "13800000016");
        forgot.findViewById(R.id.send_picode).performClick();
        waitForText(R.string.send_pcode_ok);
        String code = AccountApi.smsSentTo(server.server.state, "13800000016");
        // The same differing-code choice as in registration makes the first reset attempt fail
        // with invalid_sms_code.
        type(forgot, R.id.code_input, code.equals("000000") ? "111111" : "000000");
        type(forgot, R.id.password, "newpass16");
        type(forgot, R.id.ensure_password, "newpass16");
        forgot.findViewById(R.id.right_btn).performClick();
        waitFor(() -> context().getString(R.string.invalid_sms_code).equals(text(forgot, R.id.hint_view)));

        type(forgot, R.id.code_input, code);
        forgot.findViewById(R.id.right_btn).performClick();
        waitFor(forgot::isFinishing);
        waitFor(() -> Screens.findText("密码已重设！") != null);
        // The reset rewrites the seeded account's password on the server.
        assertEquals("newpass16", account[0].password);

        // The first login screen is still live and is reused to log in with the new password.
        type(login, R.id.phone_txt, "13800000016");
        type(login, R.id.password_txt, "newpass16");
        login.findViewById(R.id.right_btn).performClick();
        waitFor(login::isFinishing);
        assertNotNull(User.getCurrentUser().getAccess_token());
    }
}

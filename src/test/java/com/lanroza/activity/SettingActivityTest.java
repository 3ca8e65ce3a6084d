/*
 * Tests for the settings list and the screens it opens. Before each test, a user is created on the
 * local server and signed in with counts of 3 grammar items and 5 favourites. row() renders one
 * adapter row as "title|secondary", click() taps a row and returns the next started intent, and
 * get() fetches a URL over HTTP. The tests cover row labels and targets, logout, account closing
 * with and without a bound phone, a late SMS reply, the invite link, feedback and document pages.
 */
package com.lanroza.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CarrotUnion;
import com.ralvelin.lanroza.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.AccountApi;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import testutil.Screens;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static com.lanroza.activity.Accounts.text;
import static com.lanroza.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Account account;
    private String token;

    @Before
    public void signedIn() {
        // addUser returns the token and fills the one-element array with the new server-side
        // Account.
        Account[] out = new Account[1];
        token = server.addUser("13800000031", "secret31", out);
        account = out[0];
        // The counts are set on the server account before signing in, so rows 0 and 1 are expected
        // to show 3 and 5.
        account.gpCount = 3;
        account.cardlikes = 5;
        Accounts.signIn(account, token);
    }

    private static String row(SettingActivity settings, int position) {
        ListView list = settings.findViewById(R.id.lv_main_list);
        // Passing null as the convert view makes the adapter build a fresh row, so rows such as 12
        // and 13 can be read even when they are off screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_primary_title)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_secondary_txt)).getText();
    }

    private static Intent click(SettingActivity settings, int position) {
        ListView list = settings.findViewById(R.id.lv_main_list);
        list.performItemClick(null, position, position);
        // getNextStartedActivity consumes the intent, so each click() sees only the start it
        // caused, or null if none.
        return shadowOf(settings).getNextStartedActivity();
    }

    private static String get(String url) throws IOException {
        // The call blocks until the response arrives and returns the whole body as a string.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void eachRowShowsItsCountsAndOpensWhatItNames() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("我的语法|3", row(settings, 0));
        assertEquals("我的收藏|5", row(settings, 1));
        assertEquals("会员|未开通", row(settings, 3));
        assertEquals("用户协议|", row(settings, 12));
        assertEquals("免责声明|", row(settings, 13));

        // rows and opens are parallel arrays: rows[i] must start opens[i]. Rows 6, 12 and 13 all
        // open DocumentActivity and are told apart by their extras below.
        int[] rows = { 1, 3, 4, 6, 10, 11, 12, 13, 15 };
        Class<?>[] opens = { ChoicestAlbumActivity.class, VipActivity.class, InviteFriendsActivity.class, DocumentActivity.class,
                FeedbackActivity.class, InteractionActivity.class, DocumentActivity.class, DocumentActivity.class, CloseAccountActivity.class };
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + rows[i], opens[i].getName(), click(settings, rows[i]).getComponent().getClassName());
        }
        assertEquals(6, click(settings, 1).getIntExtra("type", 0));
        assertEquals("upload_services", click(settings, 6).getStringExtra("type"));
        assertEquals(3, click(settings, 11).getIntExtra("step", 0));
        assertEquals("disclaimer", click(settings, 13).getStringExtra("type"));
        // Row 0 is checked after the loop and names UserGrammarActivity.
        assertEquals(UserGrammarActivity.class.getName(), click(settings, 0).getComponent().getClassName());

        // Feature services: the user's union application, none yet, then a stored one.
        click(settings, 8);
        // Row 8 starts its screen only after a server reply. peekNextStartedActivity waits without
        // consuming the intent, so the following get still finds it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertNull(shadowOf(settings).getNextStartedActivity().getParcelableExtra("content"));
        // bucket() returns the server's "unions" map, creating it with HashMap::new if absent. The
        // entry is keyed by the account id, so the second tap finds an application.
        Map<Integer, Map<String, Object>> unions = server.server.state.bucket("unions", HashMap::new);
        unions.put(account.id, new HashMap<String, Object>(Map.of("union_id", "7", "realname", "张三", "union_status", "WAITING")));
        click(settings, 8);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        CarrotUnion union = shadowOf(settings).getNextStartedActivity().getParcelableExtra("content");
        assertEquals("张三", union.realname);
    }

    @Test
    public void loggingOutClearsTheSessionEverywhere() {
        List<Intent> logouts = Accounts.listen("com.ralvelin.lanroza.USER_LOGOUT");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Row 16 logs out. The intent it starts is kept and used to launch MainActivity at the end
        // of the test.
        Intent next = click(settings, 16);

        assertFalse(User.getCurrentUser().logined());
        assertEquals("", AppConfig2.userId);
        assertEquals("", AppConfig2.accessToken);
        // user_id is expected to be overwritten with "" rather than removed; a removed key would
        // return the null default and fail.
        assertEquals("", context().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_id", null));
        // The logout broadcast is delivered only when the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logouts.size());
        assertTrue(settings.isFinishing());
        assertEquals(1, next.getIntExtra("f", 0));

        // Logged out, the screens still draw (no expiry date) and MainActivity offers the login choices.
        assertEquals("会员|未开通", row(Robolectric.buildActivity(SettingActivity.class).setup().get(), 3));
        // Setting agreement_agreed in the prefs file named by AppConfig2.prefsPrefix lets
        // MainActivity, started from the logout intent, reach its login choices.
        context().getSharedPreferences(AppConfig2.prefsPrefix, Context.MODE_PRIVATE).edit().putBoolean("agreement_agreed", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.findViewById(R.id.login_mobile).isShown());
    }

    /**
     * Taps the confirm button, presses the given button on the newest AlertDialog, then drains the
     * main looper so the dialog's handlers have run before returning.
     */
    private static void confirm(CloseAccountActivity close, int button) {
        close.findViewById(R.id.right_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingAPhoneAccountNeedsTheSmsCodeAndDeletesTheUser() {
        // The phone binding is set both on the server account and on the local user, so the close
        // screen shows its phone and code form.
        account.bindPhone = 1;
        User.getCurrentUser().setBind_phone(1);
        List<Intent> logouts = Accounts.listen("com.ralvelin.lanroza.USER_LOGOUT");
        CloseAccountActivity close = Robolectric.buildActivity(CloseAccountActivity.class).setup().get();
        type(close, R.id.phone_input, "13800000031");
        close.findViewById(R.id.send_code_button_In_close_account).performClick();
        waitFor(() -> Screens.findText(context().getString(R.string.sms_send_successfully)) != null);
        // smsSentTo reads the code the local server recorded for that number.
        String code = AccountApi.smsSentTo(server.server.state, "13800000031");

        // The code typed first always differs from the real one: "111111" when the real code is
        // "000000", and "000000" otherwise.
        type(close, R.id.code_input, code.equals("000000") ? "111111" : "000000");
        confirm(close, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.findText(context().getString(R.string.please_input_code)) != null);
        // The neutral button leaves the screen open, so the right code can still be entered.
        confirm(close, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(close.isFinishing());

        type(close, R.id.code_input, code);
        confirm(close, DialogInterface.BUTTON_POSITIVE);
        waitFor(close::isFinishing);
        // findByPhone returning null shows that the server deleted the user, not only the local
        // session.
        assertNull(server.server.state.findByPhone("13800000031"));
        assertFalse(User.getCurrentUser().logined());
        assertEquals("", AppConfig2.accessToken);
        assertEquals(1, logouts.size());
        assertEquals(MainActivity.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedSmsCodeReplyAfterLeavingTheScreenIsHarmless() {
        account.bindPhone = 1;
        User.getCurrentUser().setBind_phone(1);
        // The controller is kept so the screen's lifecycle can be driven after the send tap.
        ActivityController<CloseAccountActivity> controller = Robolectric.buildActivity(CloseAccountActivity.class).setup();
        // The number differs from the signed-in user's number 13800000031.
        type(controller.get(), R.id.phone_input, "13800000099");
        TextView send = controller.get().findViewById(R.id.send_code_button_In_close_account);
        send.performClick();
        // The screen is destroyed before the server's reply arrives, so the reply is handled for a
        // screen that no longer exists.
        controller.pause().stop().destroy();
        // The send button losing its click listener marks that the reply has been handled.
        waitFor(() -> !send.hasOnClickListeners());
        assertEquals(context().getString(R.string.more_test_result_unobtained), send.getText().toString());
    }

    @Test
    public void anAccountWithoutPhoneClosesAfterConfirming() {
        CloseAccountActivity close = Robolectric.buildActivity(CloseAccountActivity.class).setup().get();
        // This account has no bound phone, so the form stays hidden and confirming alone closes
        // the account.
        assertEquals(View.GONE, close.findViewById(R.id.form_layout).getVisibility());
        confirm(close, DialogInterface.BUTTON_POSITIVE);
        waitFor(close::isFinishing);
        // The signed-in user was the only account, so the user map must end up empty.
        assertTrue(server.server.state.users.isEmpty());
        assertFalse(User.getCurrentUser().logined());
    }

    @Test
    public void theInviteLinkIsTheUsersInvitePage() throws IOException {
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        invite.findViewById(R.id.tv_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith(AppConfig2.serverUrl + "invite?uid=" + account.id));
        // The page served for the copied link must name the inviter by nickname.
        assertTrue(get(link).contains(account.nickname + " 邀请你"));
        // Appending "0" changes the uid in the link, and the server answers with its invalid-link
        // page.
        assertTrue(get(link + "0").contains("邀请链接无效"));

        // Once signed out, the share button sends the user to LoginActivity instead of sharing.
        Accounts.signOut();
        invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        invite.findViewById(R.id.tv_share_wechat).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackIsSentWithTheUsersText() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The first submit tap comes before any text is typed; after typing, the button colour
        // must differ from the one recorded here.
        int idle = feedback.submitButton.getCurrentTextColor();
        feedback.findViewById(R.id.submitButton).performClick();
        type(feedback, R.id.editInput, "希望增加日语课程");
        assertTrue(idle != feedback.submitButton.getCurrentTextColor());
        feedback.findViewById(R.id.submitButton).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(context().getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        // The server keeps feedback as a list of string maps, with user_id as text and type "1".
        List<Map<String, String>> stored = server.server.state.bucket("feedback", java.util.ArrayList::new);
        assertEquals(1, stored.size());
        assertEquals("希望增加日语课程", stored.get(0).get("info"));
        assertEquals(String.valueOf(account.id), stored.get(0).get("user_id"));
        assertEquals("1", stored.get(0).get("type"));
    }

    @Test
    public void documentsAndTranslationsAreServedPages() throws IOException {
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, new Intent().putExtra("type", "user_agreement")).setup().get();
        // The WebView's last loaded URL is fetched again over HTTP, so the assertion checks what
        // the server actually serves.
        String page = get(shadowOf((android.webkit.WebView) doc.findViewById(R.id.document_web)).getLastLoadedUrl());
        assertTrue(page.contains("<h1>用户协议</h1>"));

        // A "trans" document carries from, lang and the text to translate; its URL must start with
        // AppConfig2.translateUrl.
        Intent trans = new Intent().putExtra("type", "trans").putExtra("from", 2).putExtra("lang", "1").putExtra("content", "apple pie");
        doc = Robolectric.buildActivity(DocumentActivity.class, trans).setup().get();
        assertEquals("谷歌翻译", text(doc, R.id.title_txt));
        String url = shadowOf((android.webkit.WebView) doc.findViewById(R.id.document_web)).getLastLoadedUrl();
        assertTrue(url.startsWith(AppConfig2.translateUrl));
        page = get(url);
        assertTrue(page.contains("apple pie") && page.contains("谷歌翻译"));
    }
}

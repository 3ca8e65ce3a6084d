/*
 * Covers WeChat sign-in. MainActivity's WeChat button sends the request, and the test replays the
 * answer the way the WeChat app returns it: through MMessageActV2 into WXEntryActivity.
 * weChatAnswers packs a response into the SDK's bundle form and starts the entry activity from the
 * intent that send produced. authorized gives a code that the local server either issued or never
 * did. A successful answer finishes both screens, restarts MainActivity with the same f extra and
 * stores the user. A rejected code or a cancel leaves nobody signed in and no account on the
 * server.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.zalnera.AppConfig2;
import localserver.Account;
import localserver.WeChatApi;
import testutil.ServerRule;

import static com.lanroza.activity.Accounts.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private MainActivity main;

    @Before
    public void theLoginChoices() {
        // Signs out and records the agreement as accepted before MainActivity is built, so the
        // login choices are shown and the WeChat button can be clicked. The f extra of 1 is later
        // expected on the restarted main screen.
        Accounts.signOut();
        context().getSharedPreferences(AppConfig2.prefsPrefix, Context.MODE_PRIVATE).edit().putBoolean("agreement_agreed", true).apply();
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("f", 1)).setup().get();
        main.findViewById(R.id.login_wechat).performClick();
    }

    /** The WeChat app's answer to the sign-in request, handed to WXEntryActivity as the app hands it. */
    private static WXEntryActivity weChatAnswers(BaseResp resp) {
        // The response is serialized into a Bundle, as the SDK carries it. send must succeed, and
        // the activity it started is taken from the application's started-activity queue. The
        // token extra is added before WXEntryActivity is built from that intent.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(context(), args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    private SendAuth.Resp authorized(String nickname) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.state = "login";
        // With a nickname, the local server issues a code for that WeChat user and its avatar URL.
        // With null, the code was never issued, so exchanging it fails.
        resp.code = nickname == null ? "no-such-code" : WeChatApi.authorize(server.server.state, nickname, server.server.state.fileUrl("wx.png"));
        return resp;
    }

    @Test
    public void aWeChatUserSignsInAndGetsTheWeChatProfile() {
        WXEntryActivity entry = weChatAnswers(authorized("微信用户"));
        // Success finishes both the main and entry screens and starts a new MainActivity that
        // still carries f = 1.
        waitFor(main::isFinishing);
        assertTrue(entry.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("f", 0));

        // The current user's id matches the one saved under user_id in user_info. The server
        // account it names takes the WeChat nickname and avatar, which may arrive after sign-in,
        // hence the wait.
        String id = User.getCurrentUser().getUser_id();
        assertEquals(id, context().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_id", ""));
        Account account = server.server.state.users.get(Integer.parseInt(id));
        waitFor(() -> "微信用户".equals(account.nickname));
        assertEquals(server.server.state.fileUrl("wx.png"), account.avatar);

        // The same WeChat user again: the same account, whose nickname is already set.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        weChatAnswers(authorized("微信用户"));
        waitFor(main::isFinishing);
        assertEquals(id, User.getCurrentUser().getUser_id());
        // A single account exists on the server, so the second answer for the same WeChat user
        // reuses the first account.
        assertEquals(1, server.server.state.users.size());
    }

    @Test
    public void aRefusedOrCancelledSignInLogsNobodyIn() {
        // A code the server rejects only ends the entry screen.
        WXEntryActivity entry = weChatAnswers(authorized(null));
        waitFor(entry::isFinishing);

        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry = weChatAnswers(cancel);
        // A cancel finishes at once and shows the wx_auth_cancel toast, while the main screen
        // stays open.
        assertTrue(entry.isFinishing());
        assertEquals(context().getString(R.string.wx_auth_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertFalse(User.getCurrentUser().logined());
        assertTrue(server.server.state.users.isEmpty());
    }
}

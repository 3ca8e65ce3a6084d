/*
 * Drives InteractionActivity through its type and step extras: reporting a chat partner,
 * word-practice feedback, sharing through a WeChat API replaced by a proxy, and the update prompt.
 * Every test starts from the @Before that signs in a fresh user and holds the server's feedback
 * list, so rows posted by a choice show up in it. Options are picked by visible text through
 * choose, which first runs the main looper so the option views exist. Results are checked as
 * feedback rows, broadcasts, started intents and whether the screen is finishing.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.ralvelin.lanroza.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import testutil.Screens;
import testutil.ServerRule;
import testutil.SignedIn;

import static com.lanroza.activity.Accounts.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class InteractionActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private SignedIn user;
    private List<Map<String, String>> feedback;

    @Before
    public void signedIn() {
        user = new SignedIn(server);
        Accounts.signIn(user.account, user.token);
        // The server's feedback rows, read after each choice; ArrayList::new supplies the list
        // when the bucket needs one.
        feedback = server.server.state.bucket("feedback", ArrayList::new);
    }

    /**
     * Sets the class on the given intent so its extras alone pick the screen; setup takes the
     * activity through create and resume.
     */
    private static InteractionActivity open(Intent intent) {
        return Robolectric.buildActivity(InteractionActivity.class, intent.setClass(context(), InteractionActivity.class)).setup().get();
    }

    /**
     * Idles the main looper first so posted UI work has run before the option is searched for.
     */
    private static void choose(String option) {
        shadowOf(Looper.getMainLooper()).idle();
        Screens.findText(option).performClick();
    }

    @Test
    public void aChatPartnerIsReportedWithTheRecentMessages() {
        String me = AppConfig2.userId;
        // One message comes from the reported partner 2001 and one from 3001, so the report's info
        // must hold exactly one message, the partner's.
        user.table(AppConfig2.getMessageTableName()).insertRow(SignedIn.map("from_uid", "2001", "to_uid", me, "body", "你好", "timeline", 1));
        user.table(AppConfig2.getMessageTableName()).insertRow(SignedIn.map("from_uid", "3001", "to_uid", me, "body", "别人", "timeline", 2));
        // The CHAT_REPORT broadcast marks the report as sent; waiting for it comes before reading
        // the feedback row.
        List<Intent> reported = Accounts.listen("com.ralvelin.lanroza.CHAT_REPORT");
        InteractionActivity report = open(new Intent().putExtra("type", 4).putExtra("step", 7).putExtra("user_id", "2001"));
        assertTrue(Screens.allTexts().contains("请选择举报原因"));

        choose("违反规定");
        waitFor(() -> reported.size() == 1);
        // Feedback values are compared as strings: sub_type "2" for this report and obj_id the
        // reported user.
        assertEquals("2", feedback.get(0).get("sub_type"));
        assertEquals("2001", feedback.get(0).get("obj_id"));
        List<?> messages = new Gson().fromJson(feedback.get(0).get("info"), List.class);
        assertEquals(1, messages.size());
        assertTrue(feedback.get(0).get("info").contains("你好"));
        choose("完成");
        assertTrue(report.isFinishing());
    }

    @Test
    public void wordPracticeFeedbackNamesTheWordAndTheChoice() {
        InteractionActivity practice = open(new Intent().putExtra("type", 1).putExtra("step", 1).putExtra("content", "hello"));
        choose("去应用市场评分");
        waitFor(() -> Screens.allTexts().contains("谢谢你的支持！"));
        // Word-practice feedback joins the content extra and the chosen label with " - ", under
        // type "1".
        assertEquals("hello - 去应用市场评分", feedback.get(0).get("info"));
        assertEquals("1", feedback.get(0).get("type"));
        choose("完成");
        assertTrue(practice.isFinishing());

        // A second run ending on the other option only closes the screen, so the feedback list
        // stays at one row.
        practice = open(new Intent().putExtra("type", 1).putExtra("step", 1).putExtra("content", "hello"));
        choose("好的");
        assertTrue(practice.isFinishing());
        assertEquals(1, feedback.size());
    }

    /** The WeChat app's answer to the share, handed to WXEntryActivity as the SDK hands it. */
    private static void weChatAnswers(int errCode) {
        // The response is written into a bundle, and the args address this app's WXEntryActivity
        // so the SDK's send starts it.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(context(), args));
        // The intent the send started is taken from the application shadow, given the token extra,
        // and then used to build WXEntryActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void theAppIsSharedToAChatOrTheTimelineAndTheResultShown() {
        // the WeChat app takes the share requests
        List<SendMessageToWX.Req> shared = new ArrayList<>();
        // The real API is kept; the proxy records each sendReq and answers true, passing every
        // other call to the real API, and finally restores it so later tests see the original.
        IWXAPI api = WytApplication.wxApi;
        WytApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class }, (p, m, a) -> {
            if (m.getName().equals("sendReq")) {
                shared.add((SendMessageToWX.Req) a[0]);
                return true;
            }
            return m.invoke(api, a);
        });
        try {
            InteractionActivity rate = open(new Intent().putExtra("type", 2).putExtra("step", 3));
            choose("分享给微信好友");
            waitFor(() -> shared.size() == 1);
            // Sharing to a friend uses the session scene with an image object, and an ERR_OK
            // answer shows the success text.
            assertEquals(SendMessageToWX.Req.WXSceneSession, shared.get(0).scene);
            assertTrue(shared.get(0).message.mediaObject instanceof WXImageObject);
            weChatAnswers(BaseResp.ErrCode.ERR_OK);
            waitFor(() -> Screens.allTexts().contains("分享成功"));

            choose("分享到朋友圈");
            waitFor(() -> shared.size() == 2);
            // Sharing to the timeline uses the timeline scene, and a user-cancel answer shows the
            // cancelled text.
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, shared.get(1).scene);
            weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
            waitFor(() -> Screens.allTexts().contains("分享已取消"));
            choose("好的");
            assertTrue(rate.isFinishing());
        } finally {
            WytApplication.wxApi = api;
        }
    }

    @Test
    public void theUpdatePromptOpensTheNewVersion() {
        // Opening the home captures the update prompt, which is then opened on its own.
        user.openHome(0);
        Activity update = open(user.updatePrompt);
        assertTrue(Screens.allTexts().contains("新版本：单词本同步更快"));
        choose("兑换订单");
        Intent view = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The option opens the server's file URL for the new APK with ACTION_VIEW and closes the
        // prompt.
        assertEquals(Uri.parse(server.server.state.fileUrl("lanroza-1.1.apk")), view.getData());
        assertTrue(update.isFinishing());
    }
}

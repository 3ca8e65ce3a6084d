/*
 * Checks PayActivity's purchase flows for VIP plans, gems and courses against the local server and
 * its pay API under Robolectric. Each test signs in a new account. A PayActivity is opened from
 * intent extras for the step, pay type and action, and a choice is clicked by the text of its
 * option. weChatAnswers then waits for the pay answer activity and runs it.
 * WeChatBilling.payNextRequest, when called before a choice, makes that request come back paid;
 * otherwise it comes back unpaid. The last test posts straight to the server's prepay, notify and
 * gem endpoints, then checks that a signed-out user is sent to log in.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import billing.WeChatBilling;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import localserver.Account;
import localserver.PayApi;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.lanroza.activity.Accounts.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerRule.waitFor;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    @Rule
    public testutil.ServerRule server = new testutil.ServerRule();

    private Account account;
    private String token;

    @Before
    public void signedIn() {
        // One-element array that addUser fills with the new account while it returns that
        // account's token.
        Account[] out = new Account[1];
        token = server.addUser("13800000071", "secret71", out);
        account = out[0];
        Accounts.signIn(account, token);
    }

    private static PayActivity open(Intent intent) {
        // Sets PayActivity as the target on whatever intent is passed in, so intents made by other
        // screens can be opened directly.
        return Robolectric.buildActivity(PayActivity.class, intent.setClass(context(), PayActivity.class)).setup().get();
    }

    private static Intent pay(int step, String type, String action) {
        return new Intent().putExtra("pay_step", step).putExtra("pay_type", type).putExtra("pay_action", action);
    }

    /** The texts of the choices the purchase screen offers now. */
    private static List<String> choices(PayActivity pay) {
        ViewGroup options = pay.findViewById(R.id.option_container);
        List<String> texts = new ArrayList<>();
        // Each child of the option container is read as a TextView, in display order.
        for (int i = 0; i < options.getChildCount(); i++) {
            texts.add(((TextView) options.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void choose(PayActivity pay, String text) {
        ViewGroup options = pay.findViewById(R.id.option_container);
        int i = 0;
        // Matches on the start of the text and clicks the first option that matches, so a label
        // also picks an option that has more text after it.
        while (!((TextView) options.getChildAt(i)).getText().toString().startsWith(text)) {
            i++;
        }
        options.getChildAt(i).performClick();
    }

    /** Waits for the WeChat app's pay answer and hands it to WXPayEntryActivity as the app does. */
    private static void weChatAnswers() {
        Intent[] next = new Intent[1];
        // Each poll takes the next started activity off the application's list, so other intents
        // started while waiting are dropped until the pay answer appears.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && WXPayEntryActivity.class.getName().equals(next[0].getComponent().getClassName()));
        // The answer activity must finish as soon as it has passed on the result.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, next[0]).setup().get().isFinishing());
        // Runs the work the answer posted to the main looper before the test reads the screen or
        // the account.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return context().getString(id);
    }

    @Test
    public void theVipScreenShowsTheUserAndOpensThePurchase() {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals(account.nickname, Accounts.text(vip, R.id.nickname_view));
        assertEquals(text(R.string.vip_status_non_member), Accounts.text(vip, R.id.vip_status_view));
        assertEquals(text(R.string.vip_click_to_join), Accounts.text(vip, R.id.renew_view));
        assertTrue(Accounts.text(vip, R.id.price_view).startsWith(text(R.string.vip_monthly_price)));
        assertTrue(Accounts.text(vip, R.id.benefits_view).contains(text(R.string.vip_price_special_hotline)));

        TextView agreement = vip.findViewById(R.id.agreement_view);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent document = shadowOf(vip).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("user_agreement", document.getStringExtra("type"));

        vip.findViewById(R.id.renew_view).performClick();
        Intent purchase = shadowOf(vip).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), purchase.getComponent().getClassName());
        // The VIP screen opens the purchase at step 1 with both type and action set to vip.
        assertEquals(1, purchase.getIntExtra("pay_step", 0));
        assertEquals("vip", purchase.getStringExtra("pay_type"));
        assertEquals("vip", purchase.getStringExtra("pay_action"));
        PayActivity pay = open(purchase);
        assertEquals(text(R.string.pay_title_vip), Accounts.text(pay, R.id.title_txt));
        assertEquals(List.of(text(R.string.pay_vip_1), text(R.string.pay_vip_3), text(R.string.pay_vip_12)), choices(pay));
        pay.findViewById(R.id.close_button).performClick();
        assertTrue(pay.isFinishing());
        // Closing the purchase from its first step finishes with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    @Test
    public void aPayAttemptAnsweredUnpaidLeavesTheUserWithoutVip() {
        List<Intent> cancelled = Accounts.listen("com.ralvelin.lanroza.USER_PAY_CANCEL");
        PayActivity pay = open(pay(1, "vip", "vip"));
        choose(pay, text(R.string.pay_vip_12));
        // No payNextRequest call was made, so this request comes back unpaid.
        weChatAnswers();

        assertEquals(1, cancelled.size());
        assertEquals(List.of(text(R.string.pay_retry), text(R.string.pay_close)), choices(pay));
        assertEquals(0, User.getCurrentUser().getUser_action());
        assertEquals(0, User.getCurrentUser().getIs_vip());
        assertEquals(0, account.isVip);
        // Neither the server account nor the session gains VIP, and no order is recorded.
        assertEquals("0000-00-00", account.expiresIn);
        assertTrue(PayApi.orders(server.server.state).isEmpty());

        choose(pay, text(R.string.pay_retry));
        // Retry goes back to the three VIP plans.
        assertEquals(3, choices(pay).size());
    }

    @Test
    public void aTestSetPaidAnswerGrantsVipAndShowsTheThanks() {
        // The VIP screen is created before the payment so the test can check that it redraws
        // afterwards.
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        PayActivity pay = open(pay(1, "vip", "vip"));
        // Must be called before the choice so that the request this choice sends is the one
        // answered as paid.
        WeChatBilling.payNextRequest();
        choose(pay, text(R.string.pay_vip_3));
        weChatAnswers();
        waitFor(pay::isFinishing);

        // A vip_3 order sets the expiry three months after today, and the same value reaches both
        // the server account and the thank-you intent.
        String until = LocalDate.now().plusMonths(3).toString();
        assertEquals(1, account.isVip);
        assertEquals(until, account.expiresIn);
        assertEquals("vip_3", PayApi.orders(server.server.state).get(0).product);
        assertEquals(1, User.getCurrentUser().getIs_vip());
        Intent thanks = shadowOf(pay).getNextStartedActivity();
        assertEquals(ThankYouActivity.class.getName(), thanks.getComponent().getClassName());
        assertEquals(until, thanks.getStringExtra("expires_in"));
        ThankYouActivity thankYou = Robolectric.buildActivity(ThankYouActivity.class, thanks).setup().get();
        assertEquals(text(R.string.user_open_vip_tips), Accounts.text(thankYou, R.id.text_user_level));
        // The VIP screen redraws from the reloaded session.
        assertEquals("VIP有效期到" + AppUtils.formatDashedDate(until), Accounts.text(vip, R.id.vip_status_view));
        assertEquals(text(R.string.renew_vip), Accounts.text(vip, R.id.renew_view));
    }

    @Test
    public void gemsArePaidForThenGivenOneByOne() {
        Account friend = server.server.state.addUser();
        List<Intent> given = Accounts.listen("com.ralvelin.lanroza.GIVE_GEM_SUCCESS");
        // Step 7 with give_gem, the friend's uid and flag 1 opens the gem gift, which first offers
        // only to buy gems.
        PayActivity pay = open(pay(7, "give_gem", "give_gem").putExtra("uid", String.valueOf(friend.id)).putExtra("flag", 1));
        assertEquals(List.of(text(R.string.pay_buy_gems)), choices(pay));
        choose(pay, text(R.string.pay_buy_gems));
        WeChatBilling.payNextRequest();
        choose(pay, text(R.string.pay_gems_6));
        weChatAnswers();
        // After the paid gem purchase, the screen offers to give one gem.
        waitFor(() -> choices(pay).contains(text(R.string.pay_give_one)));
        assertEquals(6, account.gems);

        choose(pay, text(R.string.pay_give_one));
        waitFor(pay::isFinishing);
        assertEquals(1, given.size());
        // Giving one gem takes the paid 6 down to 5 on both the server account and the session.
        assertEquals(5, account.gems);
        assertEquals(5, User.getCurrentUser().getGems());
        assertEquals(0, friend.gems);
    }

    @Test
    public void coursePurchasesAnswerTheCourseScreen() {
        // The course is added to the server's seed so that the server knows course 90 when it is
        // bought.
        server.server.state.seed.getAsJsonArray("courses").add(new JsonParser()
                .parse("{\"course_id\":\"90\",\"name\":\"商务英语\",\"product_price\":\"12.00\",\"is_vip\":\"0\"}"));
        CourseDetails course = new CourseDetails();
        course.course_id = "90";
        course.name = "商务英语";
        course.product_price = "12.00";
        List<Intent> bought = Accounts.listen("com.ralvelin.lanroza.USER_BUY_COURSE");
        PayActivity pay = open(pay(4, "course", "course").putExtra("data", course));
        // The one option is the course option text formatted with the course's price.
        assertEquals(List.of(String.format(text(R.string.pay_course_option), "12.00")), choices(pay));
        WeChatBilling.payNextRequest();
        choose(pay, String.format(text(R.string.pay_course_option), "12.00"));
        weChatAnswers();
        // A paid course purchase ends on a confirmation choice rather than closing the screen.
        waitFor(() -> choices(pay).contains(text(R.string.is_ok)));
        assertEquals(1, bought.size());
        assertTrue(PayApi.boughtCourse(server.server.state, account.id, "90"));

        // A VIP course is bought as VIP, and the course screen hears USER_VIP_COURSE_UPDATE.
        List<Intent> vipCourse = Accounts.listen("com.ralvelin.lanroza.USER_VIP_COURSE_UPDATE");
        // Step 1 with type vip and action vip_course buys VIP for a course, which finishes the
        // screen and sends USER_VIP_COURSE_UPDATE once.
        PayActivity vip = open(pay(1, "vip", "vip_course"));
        WeChatBilling.payNextRequest();
        choose(vip, text(R.string.pay_vip_1));
        weChatAnswers();
        waitFor(vip::isFinishing);
        assertEquals(1, vipCourse.size());
        assertEquals(1, account.isVip);
    }

    private String post(String endpoint, String... kv) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments are key, value pairs, so kv must have an even length.
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        // Posts a form to the app's configured server url plus the endpoint name and returns the
        // raw reply body.
        Request request = new Request.Builder().url(AppConfig2.serverUrl + endpoint).post(form.build()).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    private static int code(String reply) {
        // Reads the integer code field from the top level of a JSON reply.
        return new JsonParser().parse(reply).getAsJsonObject().get("code").getAsInt();
    }

    @Test
    public void onlyTheSignedPaidNoticeOfThePayServiceMakesAnOrder() throws Exception {
        String id = String.valueOf(account.id);
        // A wrong access token is answered with 20000.
        assertEquals(20000, code(post("pay_prepay", "user_id", id, "access_token", "x", "pay_type", "vip", "product", "vip_1")));
        // A gems product under the vip type, and a course under the course type, are both answered
        // with 2.
        assertEquals(2, code(post("pay_prepay", "user_id", id, "access_token", token, "pay_type", "vip", "product", "gems_98")));
        assertEquals(2, code(post("pay_prepay", "user_id", id, "access_token", token, "pay_type", "course", "product", "1")));
        String prepay = new JsonParser().parse(post("pay_prepay", "user_id", id, "access_token", token, "pay_type", "vip", "product", "vip_1"))
                .getAsJsonObject().getAsJsonObject("data").get("prepayid").getAsString();
        // A notice whose sign is not one PayApi.sign would make is answered with 403.
        assertEquals(403, code(post("pay_notify", "prepayid", prepay, "result_code", "SUCCESS", "sign", "forged")));
        String failed = PayApi.sign(java.util.Map.of("prepayid", prepay, "result_code", "FAIL"));
        // A properly signed FAIL notice is answered with 2 and makes no order, so the account
        // gains no VIP.
        assertEquals(2, code(post("pay_notify", "prepayid", prepay, "result_code", "FAIL", "sign", failed)));
        assertTrue(PayApi.orders(server.server.state).isEmpty());
        assertEquals(0, account.isVip);
        String friend = String.valueOf(server.server.state.addUser().id);
        // Giving a gem right after these failed payments is answered with 20021.
        assertEquals(20021, code(post("gem_give", "user_id", id, "access_token", token, "uid", friend)));

        // A purchase needs a signed-in user.
        Accounts.signOut();
        PayActivity pay = open(pay(1, "vip", "vip"));
        // With no signed-in user the purchase screen finishes at once and starts LoginActivity.
        assertTrue(pay.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }
}

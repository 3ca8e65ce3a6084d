/*
 * Lets a logged-in user close their account by posting to user_unregister. Users with a bound
 * phone (getBind_phone() > 0) must first request an SMS code from user_sms_code, whose reply gives
 * code, sms_token and timestamp. These are kept in fields, and the typed code must equal the
 * stored one before they are sent with the unregister request. Users without a bound phone see no
 * form and can submit at once with only user id and access token. A Timer counts the send-code
 * button down from 60 seconds; countdown is static, so onDestroy and the failure paths reset it to
 * 60. On success the stored login state and AppConfig2 fields are cleared, a logout broadcast is
 * sent and MainActivity is started.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class CloseAccountActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by both requests this activity sends; each send builds a new body and overwrites it.
     */
    private RequestBody formBody;
    private Request request;

    private ImageButton backButton;
    private TextView titleView;
    private Button submitButton;
    private EditText codeInput;
    private EditText phoneInput;
    private TextView sendCodeButton;
    private TextView hintView;
    private LinearLayout formLayout;

    /**
     * Both flags are updated by InputWatcher after every edit, and the submit button is visible
     * only while both are true.
     */
    private boolean phoneFilled = false;
    private boolean codeFilled = false;
    /**
     * Filled only by a user_sms_code reply with code 0; until then it is empty, so no typed code
     * can match it.
     */
    private String sentCode = "";
    private String smsToken = "";
    private String phone = "";
    /**
     * Read from this field inside unregisterAccount rather than passed in, so it must be set by
     * the SMS reply before a phone-based unregister.
     */
    private String timestamp = "";

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Static, so it is shared by every instance of this activity; it starts at 60 and each path
     * that stops the timer puts it back to 60.
     */
    private static int countdown = 60;

    private User user;
    private Intent intent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_account);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setText(R.string.close_account_title);
        submitButton = (Button) findViewById(R.id.right_button);
        // The title bar's right button acts as the submit button; it stays hidden until the form
        // allows submission or no phone is bound.
        submitButton.setText("注销");
        submitButton.setVisibility(View.GONE);
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.sysIconColor));
        submitButton.setOnClickListener(this);

        formLayout = (LinearLayout) findViewById(R.id.form_layout);
        codeInput = (EditText) findViewById(R.id.code_input);
        phoneInput = (EditText) findViewById(R.id.phone_input);
        phoneInput.setHint(R.string.close_account_hint1);
        sendCodeButton = (TextView) findViewById(R.id.send_code_button_In_close_account);
        hintView = (TextView) findViewById(R.id.hint_view);
        hintView.setText(R.string.close_account_hint2);

        user = User.getCurrentUser();

        // With no current user, or one not logged in, no watchers are attached and submit stays
        // hidden, so nothing can be sent.
        if (user != null && user.logined()) {
            // With a bound phone the form stays and submission waits on both inputs; without one
            // the form is hidden and submit is shown at once.
            if (user.getBind_phone() > 0) {
                codeInput.addTextChangedListener(new InputWatcher(R.id.code_input));
                phoneInput.addTextChangedListener(new InputWatcher(R.id.phone_input));
            }
            else {
                formLayout.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * One watcher class serves both inputs; viewId picks which flag an edit updates, and every
     * edit then re-evaluates submit visibility.
     */
    private class InputWatcher implements TextWatcher {

        private int viewId;

        public InputWatcher(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (viewId) {
                case R.id.phone_input:
                    if (!AppUtils.isBlank(editable.toString())) {
                        phoneFilled = true;
                        // At 11 or more characters the send-code button is coloured and gets the
                        // activity as its click listener; shorter text only greys it.
                        if (editable.toString().length() >= 11) {
                            sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.sysIconColor));
                            sendCodeButton.setOnClickListener(CloseAccountActivity.this);
                        }
                        else {
                            sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.secondaryTextColor));
                        }
                    }
                    else {
                        phoneFilled = false;
                        sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.secondaryTextColor));
                    }
                    break;
                case R.id.code_input:
                    if (!AppUtils.isBlank(editable.toString())) {
                        codeFilled = true;
                    }
                    else {
                        codeFilled = false;
                    }
                    break;
                default:break;
            }

            // Checked after every edit of either field, so clearing either input hides submit
            // again.
            if (phoneFilled && codeFilled) {
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setOnClickListener(CloseAccountActivity.this);
            }
            else {
                submitButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both timer and task so no tick touches views after destroy, and resets the
        // static countdown for the next instance.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        countdown = 60;
    }

    /**
     * A from of 0 sends only user id and access token; any other value also sends phone, code,
     * sms_token and the timestamp field. Nothing is sent when AppConfig2.userId is blank.
     */
    private void unregisterAccount(int from, String phone, String code, String sms_token) {
        if (AppUtils.isBlank(AppConfig2.userId)) return;
        if (from == 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBody = formBuilder.build();
        }
        else {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("phone", phone);
            formBuilder.add("code", code);
            formBuilder.add("sms_token", sms_token);
            formBuilder.add("timestamp", timestamp);
            formBuilder.add("access_token", AppConfig2.accessToken);
            formBody = formBuilder.build();
        }
        Request.Builder builder = new Request.Builder();
        builder.url(TextHelper.wrap("user_unregister")).post(formBody);
        request = builder.build();
        //发起请求
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback<>(new ResultListener() {
            @Override
            public void onReqSuccess(Object response) {
                String jsonResult = (String) response;
                if (!AppUtils.isBlank(jsonResult)) {
                    JSONResult result = JSONCommonResult.fromJsonString(jsonResult);
                    if (result != null) {
                        if (result.code == 0) {
                            // Logout and clearing happen only if the user is still logged in; the
                            // activity finishes and opens MainActivity with "f" set to 1 in both
                            // cases.
                            if (User.getCurrentUser().logined()) {
                                User.getCurrentUser().logout();
                                // Overwrites the stored user_id and access_token in the
                                // "user_info" preferences with empty strings, then blanks the
                                // matching AppConfig2 values.
                                SharedPreferences sharedPreferences = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("user_id", "");
                                editor.putString("access_token", "");
                                editor.apply();
                                AppConfig2.accessToken = "";
                                AppConfig2.userId = "";
                                AppConfig2.userPhone = "";
                                AppConfig2.userLevel = 0;
                                AppConfig2.loginType = 0;
                                AppConfig2.loginTime = 0;
                                ContactManager.getInstance().close();

                                intent = new Intent();
                                intent.setAction("com.ralvelin.lanroza.USER_LOGOUT");
                                LocalBroadcastManager.getInstance(CloseAccountActivity.this).sendBroadcast(intent);
                            }
                            finish();
                            intent = new Intent(CloseAccountActivity.this, MainActivity.class);
                            intent.putExtra("f", 1);
                            startActivity(intent);
                        }
                        else {
                            // A non-zero code stops any countdown, resets it, greys the send-code
                            // button and removes its listener, then shows a warning.
                            if (timer != null) {
                                timer.cancel();
                            }
                            countdown = 60;
                            sendCodeButton.setText(R.string.more_test_result_unobtained);
                            sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.secondaryTextColor));
                            sendCodeButton.setOnClickListener(null);
                            CommonUtils.showSneaker(CloseAccountActivity.this, getString(R.string.close_account_unregister_failed), R.color.sysWarnColor);
                        }
                    }
                }
            }

            @Override
            public void onReqFailed(Object errorString) {
                String errorMsg = (String) errorString;
                // A failed request only shows a warning; the form and countdown are left as they
                // are.
                CommonUtils.showSneaker(CloseAccountActivity.this, getString(R.string.close_account_unregister_failed), R.color.sysWarnColor);
            }
        });
        call.enqueue(callback);

    }

    @Override
    public void onClick(View view) {
        String tip = "";
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.right_button:
                // The keyboard is hidden before the confirm dialog is shown.
                CommonUtils.hideKeyboard(this, phoneInput);
                //提醒
                new AlertView.Builder().setContext(this).setStyle(AlertView.Style.Alert)
                        .setTitle(this.getString(R.string.close_account_notice)).setMessage(getString(R.string.close_account_hint2))
                        .setDestructive(this.getString(R.string.confirm1), getString(R.string.cancel))
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o,int position) {
                                // Position 0 is the destructive confirm choice; other positions do
                                // nothing.
                                if (position == 0) {
                                    if (user != null && user.getBind_phone() > 0) {
                                        String phone = phoneInput.getText().toString();
                                        String code = codeInput.getText().toString();
                                        if (AppUtils.isBlank(phone)) {
                                            CommonUtils.showSneaker(CloseAccountActivity.this, getString(R.string.close_account_please_input_phone), R.color.sysWarnColor);
                                        }
                                        else if (AppUtils.isBlank(code) || (!AppUtils.isBlank(code) && !code.equals(sentCode))) {
                                            CommonUtils.showSneaker(CloseAccountActivity.this, getString(R.string.please_input_code), R.color.sysWarnColor);
                                        }
                                        else {
                                            unregisterAccount(1, phone, code, smsToken);
                                        }
                                    }
                                    else {
                                        // No bound phone means no SMS step, so the request carries
                                        // only id and token.
                                        unregisterAccount(0, null, null, null);
                                    }
                                }
                            }
                        })
                        .build()
                        .show();
                break;
            case R.id.send_code_button_In_close_account:
                // Stored trimmed in the field; it is only used for the SMS request, and unregister
                // reads the phone input again.
                phone = phoneInput.getText().toString().trim();
                if (AppUtils.isBlank(phone)) {
                    tip = getString(R.string.please_input_phone);
                    CommonUtils.showSneaker(this, tip, R.color.sysWarnColor);
                }
                else if (!AppUtils.matchesAnyPattern(phone)) {
                    tip = getString(R.string.close_account_please_input_phone);
                    CommonUtils.showSneaker(this, tip, R.color.sysWarnColor);
                }
                else {
                    // With a blank userId neither the SMS request nor the countdown starts.
                    if (!AppUtils.isBlank(AppConfig2.userId)){
                        //发起请求，发送验证码
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("phone", phone);
                        formBuilder.add("action", "unreg");
                        formBuilder.add("user_id", AppConfig2.userId);
                        formBuilder.add("access_token", AppConfig2.accessToken);
                        formBody = formBuilder.build();
                        Request.Builder builder = new Request.Builder();
                        builder.url(TextHelper.wrap("user_sms_code")).post(formBody);
                        request = builder.build();
                        //发起请求
                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        RequestCallback callback = new RequestCallback<>(new CloseAccountHandler() {
                            @Override
                            public void onReqSuccess(Object response) {
                                String jsonString = (String) response;
                                if (!AppUtils.isBlank(jsonString)) {
                                    try {
                                        // The handler is passed to StringMapResultType, which
                                        // gives the Gson type JSONResult<Map<String, String>> for
                                        // this reply.
                                        Type type = new StringMapResultType(this).getType();
                                        JSONResult<Map<String, String>> result = new Gson().fromJson(jsonString, type);
                                        if (result != null) {
                                            //代表发送失败
                                            if (result.code == 5 || result.code == 10002 || result.code == 20007) {
                                                if (timer != null) {
                                                    timer.cancel();
                                                }
                                                countdown = 60;
                                                sendCodeButton.setText(R.string.more_test_result_unobtained);
                                                sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.secondaryTextColor));
                                                sendCodeButton.setOnClickListener(null);
                                                String tip = "";
                                                if (result.code == 5) {
                                                    tip = CloseAccountActivity.this.getString(R.string.sms_send_error);
                                                }
                                                else if (result.code == 20007) {
                                                    tip = CloseAccountActivity.this.getString(R.string.phone_not_be_bind);
                                                }
                                                else {
                                                    tip = CloseAccountActivity.this.getString(R.string.close_account_not_allowed);
                                                }
                                                CommonUtils.showSneaker(CloseAccountActivity.this, tip, R.color.sysWarnColor);

                                            }
                                            else if (result.code == 0) {
                                                //显示发送成功的提示
                                                CommonUtils.showSneaker(CloseAccountActivity.this, getString(R.string.sms_send_successfully), R.color.sysIconColor);
                                                //获取验证码和token
                                                sentCode = result.data.get("code");
                                                // sentCode is later compared with the typed code,
                                                // while smsToken and timestamp are sent with the
                                                // unregister request.
                                                smsToken = result.data.get("sms_token");
                                                //获取timstamp
                                                timestamp = result.data.get("timestamp");
                                            }
                                        }
                                    } catch (JsonParseException e) {
                                        // data 数据结构不正确
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object errorString) {
                                String errorMsg = (String) errorString;
                                // A failed request stops the countdown and shows the button as
                                // resend in the active colour; the click listener already set
                                // stays in place.
                                if (timer != null) {
                                    timer.cancel();
                                }
                                countdown = 60;
                                sendCodeButton.setText(R.string.resend);
                                sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.sysIconColor));
                                CommonUtils.showSneaker(CloseAccountActivity.this, getString(R.string.sms_send_error), R.color.sysWarnColor);
                            }
                        });
                        call.enqueue(callback);

                        // The countdown starts right after the request is queued, without waiting
                        // for the reply; any earlier timer is cancelled first so two timers never
                        // tick at once.
                        if (timer != null) {
                            timer.cancel();
                        }
                        countdown = 60;
                        timer = new Timer();
                        // The TimerTask runs on the Timer's own thread, so the view changes are
                        // posted to the UI thread.
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Example: the first tick, one second in, shows "59s"; the
                                        // sixtieth tick reaches 0, cancels the timer, resets
                                        // countdown to 60 and shows resend.
                                        countdown -= 1;
                                        sendCodeButton.setText("" + countdown + "s");
                                        sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.secondaryTextColor));
                                        if (countdown <= 0) {
                                            timer.cancel();
                                            countdown = 60;
                                            sendCodeButton.setText(R.string.resend);
                                            sendCodeButton.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.sysIconColor));
                                        }
                                    }
                                });
                            }
                        };
                        //每1秒触发1次
                        timer.schedule(timerTask, 1000, 1000);
                    }
                }
                break;
            default:break;
        }

    }

    /**
     * The SMS-code reply handler; StringMapResultType names it.
     */
    abstract static class CloseAccountHandler implements ResultListener {
    }
}

/*
 * Resets a forgotten password in two server calls. The send-code tap checks the phone, posts it to
 * user_sms_code with action reset, and starts a 60-second countdown that takes the button's click
 * listener away. A reply with code 0 stores sms_token and timestamp; any other reply or a failed
 * request stops the countdown and shows a hint. Submit checks the phone still equals the one the
 * code was sent to and that a token arrived, then posts phone, password, token, timestamp and code
 * to user_reset_pwd. Code 0 broadcasts RESET_PWD_SUCCESS locally and closes the screen.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Resets a forgotten password: phone, SMS code (action "reset"), new password twice. On success
 * LoginActivity hears RESET_PWD_SUCCESS and this screen closes.
 */
public class ForgotPwdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by both requests; each call overwrites them before enqueueing, so they hold only the
     * most recent request.
     */
    private RequestBody formBody;
    private Request request;

    private ImageButton backButton;
    private TextView titleView;
    private Button submitButton;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private TextView sendCodeButton;
    private TextView hintView;

    /**
     * The phone last passed to sendCode; submit compares the field with it, so editing the number
     * after sending asks for a new code.
     */
    private String phone = "";
    /**
     * Blank until a code-0 reply to sendCode arrives, and submit refuses while it is blank; both
     * values go back unchanged in the reset request.
     */
    private String smsToken = "";
    private String timestamp = "";

    /**
     * Schedules a tick each second; countdown holds the seconds left and goes back to 60 whenever
     * stopCountdown runs.
     */
    private Timer timer;
    private int countdown = 60;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_txt);
        titleView.setText(R.string.forgot_title);
        submitButton = (Button) findViewById(R.id.right_btn);
        submitButton.setText(R.string.forgot_submit);
        submitButton.setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.phone_input);
        codeInput = (EditText) findViewById(R.id.code_input);
        passwordInput = (EditText) findViewById(R.id.password);
        confirmInput = (EditText) findViewById(R.id.ensure_password);
        sendCodeButton = (TextView) findViewById(R.id.send_picode);
        sendCodeButton.setOnClickListener(this);
        hintView = (TextView) findViewById(R.id.hint_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_picode:
                // Stored before validation, so a rejected number also replaces the phone a code
                // was sent to, and submit then asks for a new code.
                phone = phoneInput.getText().toString();
                if (AppUtils.isBlank(phone)) {
                    hintView.setText(R.string.please_input_phone_num);
                } else if (!AppUtils.matchesAnyPattern(phone)) {
                    hintView.setText(R.string.phone_invalid);
                } else {
                    hintView.setText("");
                    sendCode();
                }
                break;
            case R.id.right_btn:
                String code = codeInput.getText().toString();
                String password = passwordInput.getText().toString();
                String confirm = confirmInput.getText().toString();
                // The phone the code was sent to is the one reset; each check shows its own hint.
                if (!AppUtils.matchesAnyPattern(phoneInput.getText().toString())) {
                    hintView.setText(R.string.phone_invalid);
                } else if (AppUtils.isBlank(smsToken) || !phone.equals(phoneInput.getText().toString())) {
                    hintView.setText(R.string.forgot_send_code_first);
                } else if (AppUtils.isBlank(code)) {
                    hintView.setText(R.string.please_input_code);
                } else if (password.length() < 6 || password.length() > 20) {
                    hintView.setText(R.string.password_invalid);
                } else if (!password.equals(confirm)) {
                    hintView.setText(R.string.two_passwords_not_equal);
                } else {
                    hintView.setText("");
                    CommonUtils.hideKeyboard(this, getCurrentFocus());
                    resetPassword(code, password);
                }
                break;
        }
    }

    /**
     * Asks the server for a reset code; its reply carries sms_token and timestamp, which the
     * reset request sends back. The button counts down 60 s meanwhile.
     */
    private void sendCode() {
        formBody = new FormBody.Builder()
                .add("phone", phone)
                .add("action", "reset")
                .build();
        request = RequestFactory.buildRequest(new Request.Builder(), formBody, "user_sms_code");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // The listener parses the body as a JSONResult holding a string map, using
        // ForgotPwdMapTypeToken.
        call.enqueue(new com.lanroza.utils.RequestCallback<String>(new RequestCallback() {
            @Override
            public void onReqSuccess(String response) {
                if (AppUtils.isBlank(response)) {
                    return;
                }
                try {
                    Type type = new ForgotPwdMapTypeToken(this).getType();
                    JSONResult<Map<String, String>> result = new Gson().fromJson(response, type);
                    if (result == null) {
                        return;
                    }
                    // Only code 0 with data stores the token; the countdown keeps running, so the
                    // button stays locked until it ends.
                    if (result.code == 0 && result.data != null) {
                        smsToken = result.data.get("sms_token");
                        timestamp = result.data.get("timestamp");
                        CommonUtils.showSneaker(ForgotPwdActivity.this, getString(R.string.send_pcode_ok), R.color.green);
                    } else {
                        // Any refusal unlocks the button at once for a retry; 20007 and 10002 get
                        // their own hints and every other code gets the generic one.
                        stopCountdown();
                        switch (result.code) {
                            case 20007:
                                hintView.setText(R.string.forgot_phone_not_registered);
                                break;
                            case 10002:
                                hintView.setText(R.string.busy);
                                break;
                            default:
                                hintView.setText(R.string.sms_send_error);
                                break;
                        }
                    }
                } catch (JsonParseException e) {
                    // A parse error shows nothing and leaves the countdown running.
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String message) {
                stopCountdown();
                hintView.setText(R.string.sms_send_error);
            }
        }));
        // Started as soon as the request is queued rather than in the reply, so the button locks
        // at once.
        startCountdown();
    }

    /**
     * Expects smsToken and timestamp from a code-0 sendCode reply; onClick calls it only after
     * checking that the token is not blank.
     */
    private void resetPassword(String code, final String password) {
        formBody = new FormBody.Builder()
                .add("phone", phone)
                .add("password", password)
                .add("sms_token", smsToken)
                .add("timestamp", timestamp)
                .add("code", code)
                .build();
        request = RequestFactory.buildRequest(new Request.Builder(), formBody, "user_reset_pwd");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new com.lanroza.utils.RequestCallback<String>(new ResultListener<String>() {
            @Override
            public void onReqSuccess(String response) {
                // A blank body becomes null and gets the busy hint, the same as a null parse
                // result.
                JSONResult<Object> result = AppUtils.isBlank(response) ? null : JSONCommonResult.fromJsonString(response);
                if (result == null) {
                    hintView.setText(R.string.busy);
                    return;
                }
                switch (result.code) {
                    case 0:
                        // Sent before finish so the login screen hears it; LocalBroadcastManager
                        // keeps the broadcast inside this app.
                        LocalBroadcastManager.getInstance(ForgotPwdActivity.this)
                                .sendBroadcast(new Intent("com.ralvelin.lanroza.RESET_PWD_SUCCESS"));
                        finish();
                        break;
                    case 20005:
                        hintView.setText(R.string.invalid_sms_code);
                        break;
                    case 20007:
                        hintView.setText(R.string.forgot_phone_not_registered);
                        break;
                    case 2:
                        hintView.setText(R.string.password_invalid);
                        break;
                    default:
                        hintView.setText(R.string.busy);
                        break;
                }
            }

            @Override
            public void onReqFailed(String message) {
                hintView.setText(R.string.busy);
            }
        }));
    }

    private void startCountdown() {
        // Cancels any earlier timer first, so two timers never decrement the same counter.
        stopCountdown();
        // Removing the listener is what locks the button; stopCountdown sets it again.
        sendCodeButton.setOnClickListener(null);
        sendCodeButton.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks on its own thread, so the counter and text change on the UI thread.
                // The first tick at 1 s shows 59s; the 60th tick at 60 s reaches 0 and stops,
                // showing get_again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdown--;
                        if (countdown <= 0) {
                            stopCountdown();
                        } else {
                            sendCodeButton.setText(countdown + "s");
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        countdown = 60;
        sendCodeButton.setText(R.string.get_again);
        sendCodeButton.setTextColor(ContextCompat.getColor(this, R.color.sysIconColor));
        sendCodeButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so no tick posts to a destroyed screen.
        stopCountdown();
    }

    /**
     * The SMS-code reply handler; ForgotPwdMapTypeToken names it.
     */
    abstract static class RequestCallback implements ResultListener<String> {
    }
}

/*
 * Drives a phone-number sign-up screen with four inputs: phone, password, confirmation and SMS
 * code. Each input is watched as the user types, and the send-code and submit controls get this
 * activity as their click listener only once their fields reach the required lengths. Tapping
 * send-code posts the phone number with action "reg" to the user_sms_code endpoint and starts a
 * one-second countdown on the button; a code-0 reply stores the expected code, SMS token and
 * timestamp. Submit re-validates every field, compares the typed code with the stored one, and
 * hands the results to UserProfileActivity. A local REGISTER_OK broadcast closes the screen, and
 * onDestroy unregisters the receiver and stops the countdown.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.MyScrollView;
import com.ralvelin.lanroza.views.OnScrollChangedListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.irozon.sneaker.Sneaker;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the back, send-code and submit views, as the listener passed to
 * its own broadcast receiver, and as the scroll listener that hides the keyboard.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener,
                                                                        OnScrollChangedListener
{
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must use this same
     * instance.
     */
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both the form body and the request are rebuilt on every send-code tap, so they only hold the
     * most recent request.
     */
    private RequestBody formBody;
    private Request request;
    private ImageButton closeButton;
    private TextView titleView, sendCodeButton, agreementView, smsErrorView;
    /**
     * Reassigned four times in onCreate, so the field ends up holding the SMS watcher, while each
     * input keeps its own instance.
     */
    private FieldWatcher watcher;
    Button submitButton;
    EditText phoneInput, passwordInput, confirmInput, smsInput;
    TextView phoneErrorView, passwordErrorView, confirmErrorView;
    /**
     * Set by FieldWatcher. A flag becomes true when its length rule is met and is set back to
     * false only when its field becomes empty. Submit is clickable only while all four are true.
     */
    boolean phoneFilled = false, passwordFilled = false, confirmFilled = false, smsFilled = false;
    private Timer timer;
    /**
     * Static, so one activity instance shares the value with the next. It is reset to 60 on back,
     * on destroy, on a failed or rejected code request, and when the countdown ends.
     */
    private static int countdownSeconds = 60;
    /**
     * Filled only by a code-0 reply to the send-code request; submit compares the typed code
     * against expectedCode and forwards smsToken.
     */
    private String expectedCode = "", smsToken = "";
    String phone = "", password = "", confirmPassword = "", inputCode = "";
    private TimerTask countdownTask;
    /**
     * Taken from the same code-0 reply and forwarded unchanged as an intent extra on submit.
     */
    private String timestamp = "";
    
    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        // The only action this receiver listens for; onSessionRestart finishes the screen when it
        // arrives.
        intentFilter.addAction("com.ralvelin.lanroza.REGISTER_OK");
        broadcastManager.registerReceiver(receiver, intentFilter);
    
        MyScrollView myScrollView = findViewById(R.id.scrollView);
        myScrollView.setOnScrollChangedListener(this);
    
        closeButton = findViewById(R.id.back);
        submitButton = findViewById(R.id.next_step);
        submitButton.setText(R.string.register);
    
        titleView = findViewById(R.id.title);
        titleView.setText(R.string.register_title);
        titleView.getPaint().setFakeBoldText(true);
    
        phoneInput = findViewById(R.id.phone);
        passwordInput = findViewById(R.id.password);
        confirmInput = findViewById(R.id.ensure_password);
        smsInput = findViewById(R.id.smscode);
        sendCodeButton = findViewById(R.id.send_picode);
        agreementView = findViewById(R.id.agreement);
        
        SpannableBuilder builder = new SpannableBuilder();
        builder.append(getString(R.string.using_caipiao_forum_means_you_accept), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.level2_text_color)));
        builder.append(getString(R.string.agreement_important_terms), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_text_color)));
        // The click span covers characters 5 up to 11 (end exclusive) of the combined text. The
        // positions are fixed, so changing either string resource can shift which characters are
        // clickable.
        builder.setSpan(new AgreementClickable(this, this), 5, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight hides the press highlight, and LinkMovementMethod is what lets
        // the clickable span receive taps at all.
        agreementView.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setText(builder);
    
        // Only the close button gets its listener here; send-code and submit get theirs from
        // FieldWatcher once their fields qualify.
        closeButton.setOnClickListener(this);
        
        // The numbers 1 to 4 choose the phone, password, confirmation and SMS branches inside
        // afterTextChanged.
        watcher = new FieldWatcher(1);
        phoneInput.addTextChangedListener(watcher);
        phoneInput.setOnFocusChangeListener(new RegisterUsernameFocusListener(this));
    
        watcher = new FieldWatcher(2);
        passwordInput.addTextChangedListener(watcher);
        passwordInput.setOnFocusChangeListener(new RegisterPasswordFocusListener(this));
    
        watcher = new FieldWatcher(3);
        confirmInput.addTextChangedListener(watcher);
        confirmInput.setOnFocusChangeListener(new RegisterConfirmFocusListener(this));
    
        watcher = new FieldWatcher(4);
        smsInput.addTextChangedListener(watcher);
        smsInput.setOnFocusChangeListener(new RegisterFocusListener(this));
        smsInput.setOnEditorActionListener(new RegisterEditorActionListener(this));
    
        phoneErrorView = findViewById(R.id.phone_error_text);
        passwordErrorView = findViewById(R.id.password_error_text);
        confirmErrorView = findViewById(R.id.ensure_password_error_text);
        smsErrorView = findViewById(R.id.smscode_error_text);
    }
    
    /**
     * Shows an auto-hiding banner with the resolved title string, an empty message and a white
     * icon, using colorResource as the background.
     */
    private void showSneaker (int title, int colorResource)
    {
        Sneaker.with(this)
        .setTitle(getString(title), R.color.white)
        .setMessage("")
        .autoHide(true)
        .setIcon(R.drawable.wuwangluo, R.color.white, false)
        .sneak(colorResource);
    }
    
    @Override
    public void onSessionRestart (Context context, Intent intent)
    {
        String action = intent.getAction();
        // Returning early matters because a switch on a null String throws NullPointerException.
        if (action == null) return;
        
        switch (action)
        {
            case "com.ralvelin.lanroza.REGISTER_OK":
                finish();
                break;
        }
    }
    
    @Override
    public void onClick (View v)
    {
        // One handler serves three view ids, so the same method runs for back, send-code and
        // submit taps.
        switch (v.getId())
        {
            case R.id.back:
                // Both the timer and its task are cancelled and the shared counter is reset, so
                // the next registration screen starts counting from 60.
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }
                if (countdownTask != null)
                {
                    countdownTask.cancel();
                    countdownTask = null;
                }
                countdownSeconds = 60;
                finish();
                break;
            case R.id.send_picode:
                phone = phoneInput.getText().toString();
                // The blank check comes first so an empty field gets its own message before the
                // pattern check runs.
                if (AppUtils.isBlank(phone))
                {
                    showSneaker(R.string.please_input_phone_num, R.color.sneaker_bg);
                }
                else if (!AppUtils.matchesAnyPattern(phone))
                {
                    showSneaker(R.string.phone_invalid, R.color.sneaker_bg);
                }
                else
                {
                    // The request sends two form fields: the phone number and action "reg".
                    formBody = RequestFactory.buildForm(new FormBody.Builder(), "phone", phone, "action", "reg");
    
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("user_sms_code"));
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                    
                    // The call is enqueued asynchronously, and the countdown below starts
                    // immediately without waiting for the reply.
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    
                    RequestCallback<String> requestCallback = new RequestCallback<String>(new RegisterCallback()
                    {
                        @Override
                        public void onReqSuccess (String responseText)
                        {
                            // A blank response skips the whole try block, so neither a message nor
                            // a state change follows.
                            if (!AppUtils.isBlank(responseText))
                            try
                            {
                                // Building a Type through the token lets Gson produce a JSONResult
                                // whose data is a Map of String to String instead of raw types.
                                Type type = new RegisterMapTypeToken(this).getType();
                                JSONResult<Map<String, String>> result = new Gson().fromJson(responseText, type);
        
                                if (result != null)
                                {
                                    // Code 0 stores the reply data. Codes 5, 10002 and 20006 stop
                                    // the countdown and make send-code unclickable. Any other code
                                    // changes nothing and shows no message.
                                    switch (result.code)
                                    {
                                        case 0:
                                            CommonUtils.showSneaker(RegisterActivity.this, getString(R.string.send_pcode_ok), R.color.green_text_color);
                                            // Map.get returns null for a key absent from the
                                            // reply, so these fields can become null.
                                            expectedCode = result.data.get("code");
                                            smsToken = result.data.get("sms_token");
                                            timestamp = result.data.get("timestamp");
                                            break;
                                        case 5:
                                        case 10002:
                                        case 20006:
                                            // The listener is removed here, so send-code stays
                                            // dead until a phone edit reaches 11 characters, at
                                            // which point the FieldWatcher phone branch
                                            // re-attaches it.
                                            if (timer != null)
                                            {
                                                timer.cancel();
                                            }
                                            countdownSeconds = 60;
                                            sendCodeButton.setText(R.string.get_again);
                                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.level1_text_color));
                                            sendCodeButton.setOnClickListener(null);
                                            // The inner switch only picks the message; 10002 falls
                                            // to the default busy message.
                                            switch (result.code)
                                            {
                                                case 5:
                                                    showSneaker(R.string.user_unessential, R.color.sneaker_bg);
                                                    break;
                                                case 20006:
                                                    showSneaker(R.string.no_pcode, R.color.sneaker_bg);
                                                    break;
                                                default:
                                                    showSneaker(R.string.busy, R.color.sneaker_bg);
                                                    break;
                                            }
                                            break;
                                    }
                                }
        
                            }
                            catch (JsonParseException e)
                            {
                                e.printStackTrace();
                                // A malformed reply is routed through onReqFailed, so it gets the
                                // same reset and busy message as a network failure.
                                onReqFailed(e.getMessage());
                            }
                        }
    
                        @Override
                        public void onReqFailed (String errorMsg)
                        {
                            // Unlike the error-code branch, this path leaves the button's click
                            // listener and colour as they are.
                            if (timer != null)
                            {
                                timer.cancel();
                            }
                            countdownSeconds = 60;
                            sendCodeButton.setText(R.string.get_again);
                            showSneaker(R.string.busy, R.color.sneaker_bg);
                        }
                    });
                    
                    call.enqueue(requestCallback);
                    
                    //start timer
                    if (timer != null)
                    {
                        timer.cancel();
                    }
                    countdownSeconds = 60;
                    timer = new Timer();
                    countdownTask = new TimerTask()
                    {
                        @Override
                        public void run ()
                        {
                            // TimerTask runs on the Timer's background thread, and views may only
                            // be changed on the main thread, hence runOnUiThread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    // Example: the first tick, after one second, shows "59s". The
                                    // 60th tick reaches 0, cancels the timer, resets the counter
                                    // to 60, and restores the prompt text in green.
                                    countdownSeconds--;
                                    sendCodeButton.setText(RequestFactory.newStringBuilder("").append(countdownSeconds).append("s").toString());
                                    sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.level1_text_color));
                                    if (countdownSeconds <= 0)
                                    {
                                        timer.cancel();
                                        countdownSeconds = 60;
                                        sendCodeButton.setText(R.string.please_send_code);
                                        sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.green_text_color));
                                    }
                                }
                            });
                        }
                    };
                    // The first tick comes after 1000 ms, then one every 1000 ms.
                    timer.schedule(countdownTask, 1000, 1000);
                    
                }
                break;
            case R.id.next_step:
                // All four fields are read afresh here rather than trusting the watcher flags.
                phone = phoneInput.getText().toString();
                password = passwordInput.getText().toString();
                confirmPassword = confirmInput.getText().toString();
                inputCode = smsInput.getText().toString();
    
                boolean phoneChecked = false, passwordChecked = false, confirmChecked = false, smsChecked = false;
    
                // The phone is checked only against the patterns here; there is no separate blank
                // check as in the send-code path.
                if (!AppUtils.matchesAnyPattern(phone))
                {
                    phoneErrorView.setText(R.string.phone_invalid);
                }
                else
                {
                    phoneChecked = true;
                    phoneErrorView.setText("");
                }
    
                // Length must be 6 to 20 inclusive: 5 characters fails, while both 6 and 20 pass.
                if (password.length() < 6 || password.length() > 20)
                {
                    passwordErrorView.setText(R.string.password_invalid);
                }
                else
                {
                    passwordChecked = true;
                    passwordErrorView.setText("");
                }
    
                // The confirmation must be non-blank and exactly equal to the password, case
                // included.
                if (AppUtils.isBlank(confirmPassword) || !password.equals(confirmPassword))
                {
                    confirmErrorView.setText(R.string.two_passwords_not_equal);
                }
                else
                {
                    confirmChecked = true;
                    confirmErrorView.setText("");
                }
    
                // The SMS code is judged only after the first three pass, so its error and the
                // hiding of send-code appear only then.
                if (phoneChecked && passwordChecked && confirmChecked)
                {
                    // Empty input is rejected outright. Otherwise the input must equal the code
                    // from the latest code-0 reply; before any such reply, every non-empty input
                    // fails.
                    if (inputCode.equals("") || !inputCode.equals(expectedCode))
                    {
                        smsErrorView.setText(R.string.invalid_sms_code);
                        // Send-code is hidden on a mismatch, and any later edit in any of the four
                        // fields makes it visible again through FieldWatcher.
                        sendCodeButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        smsErrorView.setText("");
                        smsChecked = true;
                    }
                }

                // The screen stays open after starting the next activity; it closes on the
                // REGISTER_OK broadcast or the back button.
                if (phoneChecked && passwordChecked && confirmChecked && smsChecked)
                {
                    Intent intent = new Intent(RegisterActivity.this, UserProfileActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("password", password);
                    intent.putExtra("sms_token", smsToken);
                    intent.putExtra("timestamp", timestamp);
                    // The value 1 is passed as the "type" extra alongside the collected values.
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
                break;
        }
    }
    
    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        // Unregisters the receiver and stops the countdown so no tick touches views after the
        // activity is gone. The static counter is reset for the next instance.
        broadcastManager.unregisterReceiver(receiver);
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (countdownTask != null)
        {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdownSeconds = 60;
    }
    
    /**
     * Tracks one input, chosen by type, and after each edit updates that field's flag, the
     * send-code state and the submit button.
     */
    private class FieldWatcher implements TextWatcher
    {
        private int type;
        
        public FieldWatcher (int type)
        {
            this.type = type;
        }
        
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after)
        {
        
        }
        
        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count)
        {
        
        }
        
        @Override
        public void afterTextChanged (Editable s)
        {
            // In the empty-text branch the field's flag is cleared, so the submit check below
            // always ends up disabling submit.
            if (s == null || s.toString().equals(""))
            {
                switch (type)
                {
                    case 1:
                        phoneFilled = false;
                        sendCodeButton.setVisibility(View.VISIBLE);
                        // phoneFilled was just set false, so the else branch always runs here:
                        // send-code turns grey and loses its listener.
                        if (phoneFilled && s.length() == 11)
                        {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.green_text_color));
                            sendCodeButton.setOnClickListener(RegisterActivity.this);
                        }
                        else
                        {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.level1_text_color));
                            sendCodeButton.setOnClickListener(null);
                        }
                        break;
                    case 2:
                        passwordFilled = false;
                        sendCodeButton.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        confirmFilled = false;
                        sendCodeButton.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        smsFilled = false;
                        sendCodeButton.setVisibility(View.VISIBLE);
                        // Clearing the SMS field also clears any earlier SMS error text.
                        smsErrorView.setText("");
                        break;
                }
                if (phoneFilled && smsFilled && passwordFilled && confirmFilled)
                {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.green_text_color));
                    submitButton.setOnClickListener(RegisterActivity.this);
                }
                else
                {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.level1_text_color));
                    submitButton.setOnClickListener(null);
                }
            }
            else
            {
                switch (type)
                {
                    case 1:
                        sendCodeButton.setVisibility(View.VISIBLE);
                        smsErrorView.setText("");
                        // Exactly 11 characters set the flag. At 10 characters a previously set
                        // flag stays true, but the length test below still disables send-code.
                        if (s.toString().length() == 11)
                        {
                            phoneFilled = true;
                        }
                        if (phoneFilled && s.length() == 11)
                        {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.green_text_color));
                            sendCodeButton.setOnClickListener(RegisterActivity.this);
                        }
                        else
                        {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.level1_text_color));
                            sendCodeButton.setOnClickListener(null);
                        }
                        break;
                    case 2:
                        sendCodeButton.setVisibility(View.VISIBLE);
                        // Accepts 6 to 20 characters inclusive, matching the submit check; this
                        // branch never clears the flag.
                        if (s.toString().length() >= 6 && s.toString().length() <= 20)
                        {
                            passwordFilled = true;
                        }
                        break;
                    case 3:
                        sendCodeButton.setVisibility(View.VISIBLE);
                        if (s.toString().length() >= 6 && s.toString().length() <= 20)
                        {
                            confirmFilled = true;
                        }
                        break;
                    case 4:
                        sendCodeButton.setVisibility(View.VISIBLE);
                        smsErrorView.setText("");
                        // The SMS flag needs exactly six characters; the code itself is checked
                        // only on submit.
                        if (s.toString().length() == 6)
                        {
                            smsFilled = true;
                        }
                        break;
                }
                // Submit's colour and listener are recomputed after every edit, and it is
                // clickable only while all four flags are true.
                if (phoneFilled && smsFilled && passwordFilled && confirmFilled)
                {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.green_text_color));
                    submitButton.setOnClickListener(RegisterActivity.this);
                }
                else
                {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.level1_text_color));
                    submitButton.setOnClickListener(null);
                }
            }
        }
    }
    
    @Override
    public void onScrollChanged (int x, int y)
    {
        // Any scroll of the form hides the keyboard for whichever view currently has focus.
        CommonUtils.hideKeyboard(this, getCurrentFocus());
    }
    
    /**
     * The SMS-code reply handler; RegisterMapTypeToken names it.
     */
    abstract static class RegisterCallback implements ResultListener<String>
    {
    }
}

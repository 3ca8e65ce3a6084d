/*
 * Presents a phone-and-password login screen, checks both fields locally when the login button is
 * tapped, and posts them as a form to the user_login endpoint through the async OkHttp client from
 * OKHttpClientFactory. On a reply with code 0 and data, it fills the current User from the
 * returned map, saves its fields to the user_info preferences, sends a local USER_LOGIN broadcast,
 * creates the per-user database, finishes any running MainActivity and starts a new one, then
 * finishes itself. A local receiver registered in onCreate and unregistered in onDestroy lets a
 * finished registration fill in and submit the form, and lets a password reset show a notice.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.MainThreadCallback;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.irozon.sneaker.Sneaker;
import cn.zalnera.TextHelper;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Serves as the click listener for the back, login, register and forgot-password views, and as the
 * ReceiverCallback given to resetReceiver; each field listener is built with this activity.
 */
public class LoginActivity  extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.ReceiverCallback {

    Button loginButton;
    EditText phoneEditText;
    EditText passwordEditText;
    TextView phoneErrorView, passwordErrorView;
    /**
     * Start as empty strings rather than null and are overwritten with the field contents on every
     * login tap, valid or not.
     */
    String phoneNumber = "", password = "";
    private TextView forgotPwdLink, titleView, registerLink;
    private ImageButton backButton;
    private Intent loginIntent;
    /**
     * Despite its name it is registered for both the REGISTER_OK and the RESET_PWD_SUCCESS
     * actions.
     */
    private WytBroadcastReceiver resetReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from User.getCurrentUser on each valid login tap; the response callback fills this
     * same object, so the request must be built before the callback runs.
     */
    private User currentUser;
    private RequestBody loginFormBody;
    private Request loginRequest;


    int tapCount = 0, attemptCount = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // LocalBroadcastManager delivers only within this app's process, so the register and reset
        // screens can reach this one without a system-wide broadcast.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(LoginActivity.this);

        this.resetReceiver = new WytBroadcastReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.REGISTER_OK");
        intentFilter.addAction("com.ralvelin.lanroza.RESET_PWD_SUCCESS");

        // Registering here, before any view setup, lets REGISTER_OK arrive while another screen is
        // in front; onDestroy undoes this registration.
        this.localBroadcastManager.registerReceiver(this.resetReceiver, intentFilter);


        this.backButton = this.findViewById(R.id.back_btn);
        // The layout's right_btn is used as the login button, so onClick dispatches on
        // R.id.right_btn rather than a login-specific id.
        this.loginButton = this.findViewById(R.id.right_btn);
        this.loginButton.setText(R.string.btn_login);

        this.backButton.setOnClickListener(this);
        this.loginButton.setOnClickListener(this);

        phoneEditText = this.findViewById(R.id.phone_txt);
        passwordEditText = this.findViewById(R.id.password_txt);
        phoneErrorView  = this.findViewById(R.id.phone_err);
        passwordErrorView  = this.findViewById(R.id.pwd_err);

        // Each listener receives the activity so it can reach the activity's fields and views.
        phoneEditText.addTextChangedListener(new LoginPhoneWatcher(LoginActivity.this));
        phoneEditText.setOnFocusChangeListener(new LoginUsernameFocusListener(LoginActivity.this));
        passwordEditText.addTextChangedListener(new PasswordTextWatcher(LoginActivity.this));
        passwordEditText.setOnFocusChangeListener(new LoginPasswordFocusListener(this));
        passwordEditText.setOnEditorActionListener(new LoginEditorActionListener(LoginActivity.this));



        this.registerLink = this.findViewById(R.id.register_link);

        // Builds one CharSequence from two segments, each with its own colour span (c1 then c3);
        // the whole TextView is one click target, so tapping either segment opens
        // RegisterActivity.
        SpannableBuilder sb = new SpannableBuilder();
        sb.append("没有账号? ", new ForegroundColorSpan(ContextCompat.getColor(LoginActivity.this, R.color.c1)));
        sb.append("立即注册", new ForegroundColorSpan(ContextCompat.getColor(LoginActivity.this, R.color.c3)));

        this.registerLink.setText(sb);
        this.registerLink.setOnClickListener(this);

        this.titleView = this.findViewById(R.id.title_txt);
        this.titleView.setText(R.string.login_title);
        this.titleView.getPaint().setFakeBoldText(true);

        this.forgotPwdLink = this.findViewById(R.id.forgot_input);
        this.forgotPwdLink.setOnClickListener(this);


    }

    /**
     * Takes a string resource id, shows it as the title with an empty message and the done icon on
     * a grey bar that hides by itself; every login failure and busy state in the response callback
     * goes through here.
     */
    private void showSneaker(int msg) {
        Sneaker.with	(LoginActivity.this)
                .setTitle	(getString(msg), R.color.green_lt)
                .setMessage		("")
                .autoHide(true)
                .setIcon(R.drawable.icon_done, R.color.green_lt, false)
                .sneak(R.color.grey)
        ;
    }



    /**
     * Handles the two actions registered in onCreate; an intent with no action returns at once,
     * and any other action matches no case and is ignored.
     */
    @Override
    public void onSessionRestart(Context context, Intent intent) {

        String action = intent.getAction();

        if (action == null) return;

        switch (action) {
            case "com.ralvelin.lanroza.REGISTER_OK":

                // The extras keys match the form field names used by the login request.
                String phone = intent.getExtras().getString("mobile_phone");
                String password = intent.getExtras().getString("password");

                this.phoneEditText.setText(phone);
                this.passwordEditText.setText(password);

                // performClick runs onClick with the login button, so filled-in credentials go
                // through the same checks and request as a manual tap.
                this.loginButton.performClick();

                break;

            case "com.ralvelin.lanroza.RESET_PWD_SUCCESS":

                // Uses CommonUtils.showSneaker with a literal message and green colour instead of
                // this class's resource-id helper.
                CommonUtils.showSneaker(LoginActivity.this, "密码已重设！", R.color.green);

                break;

        }


    }


    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {
            case R.id.back_btn:

                this.finish();

                break;

            case R.id.right_btn:

                // Both fields are read again on every tap, so the request always carries what is
                // on screen now.
                this.phoneNumber = this.phoneEditText.getText().toString();
                this.password = this.passwordEditText.getText().toString();

                // The two checks run one after the other and never stop early, so one tap can set
                // both error messages; for example an empty phone and empty password show both
                // errors together.
                boolean phoneOk = false, passwordOk = false;

                // A phone number is accepted only when AppUtils.matchesAnyPattern returns true; on
                // success the error text is cleared so a stale message does not stay.
                if (!AppUtils.matchesAnyPattern(this.phoneNumber)) {
                    phoneOk = false;

                    this.phoneErrorView.setText(R.string.mobile_error);
                }
                else {
                    phoneOk = true;
                    this.phoneErrorView.setText("");
                }

                if (AppUtils.isBlank(this.password)) {
                    passwordOk = false;
                    this.passwordErrorView.setText(R.string.password_cant_blank);
                }
                else {
                    passwordOk = true;
                    this.passwordErrorView.setText("");
                }


                // No request is built or sent unless both checks passed.
                if (phoneOk && passwordOk) {

                    this.currentUser = User.getCurrentUser();

                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("mobile_phone", this.phoneNumber);
                    formBuilder.add("password", this.password);
                    // The fixed field t=phone is sent along with the credentials on every login.
                    formBuilder.add("t", "phone");

                    this.loginFormBody = formBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("user_login"));
                    requestBuilder.post(this.loginFormBody);
                    this.loginRequest = requestBuilder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.loginRequest);

                    // onFailure covers transport errors such as no connection and shows the busy
                    // message; HTTP error codes arrive in onResponse instead.
                    Callback originalCallback = new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LoginActivity.this.showSneaker(R.string.busy);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {

                                try {

                                    // The anonymous TypeToken subclass keeps the generic type at
                                    // runtime, so Gson parses data as a Map<String, Object> rather
                                    // than an untyped object.
                                    Type type = new TypeToken<JSONResult<Map<String, Object>>>(){}.getType();

                                    // OkHttp's body().string() reads the whole body and closes it,
                                    // so the successful branch needs no explicit close.
                                    JSONResult<Map<String, Object>> jSONResult = new Gson().fromJson(response.body().string(), type);

                                    if (jSONResult != null) {
                                        // Code 0 is success; 20000 and 20003 and 2 each show their
                                        // own message; any other code, or code 0 with null data,
                                        // shows nothing and leaves the screen as it is.
                                        switch (jSONResult.code) {
                                            case 0:

                                                if (jSONResult.data != null) {

                                                    // 保存用户信息

                                                    LoginActivity.this.currentUser.fillWithMap(jSONResult.data);
                                                    // The User object is filled and its session
                                                    // restarted before its fields are read back for
                                                    // storage, so the stored values are the ones just
                                                    // received.
                                                    LoginActivity.this.currentUser.restartSession(LoginActivity.this);

                                                    // apply updates the in-memory preferences at once
                                                    // and writes to disk in the background, so later
                                                    // reads of user_info in this process already see the
                                                    // new values.
                                                    SharedPreferences sp = LoginActivity.this.getSharedPreferences("user_info", MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = sp.edit();

                                                    editor.putString("user_id", LoginActivity.this.currentUser.getUser_id());
                                                    editor.putString("access_token", LoginActivity.this.currentUser.getAccess_token());
                                                    editor.putInt("level", LoginActivity.this.currentUser.getLevel());
                                                    editor.putString("nickname", LoginActivity.this.currentUser.getNickname());
                                                    editor.putString("fullname", LoginActivity.this.currentUser.getFullname());
                                                    editor.putString("gender", LoginActivity.this.currentUser.getGender());
                                                    editor.putString("avatar", LoginActivity.this.currentUser.getAvatar());
                                                    editor.putString("score", LoginActivity.this.currentUser.getScore());
                                                    editor.putInt("msg_count", LoginActivity.this.currentUser.getMsg_count());
                                                    editor.putInt("noti_count", LoginActivity.this.currentUser.getNoti_count());

                                                    editor.putInt("gm", LoginActivity.this.currentUser.getGm());

                                                    editor.putString("expires_in", LoginActivity.this.currentUser.getExpires_in());

                                                    editor.putInt("is_vip", LoginActivity.this.currentUser.getIs_vip());
                                                    editor.putInt("gems", LoginActivity.this.currentUser.getGems());


                                                    editor.apply();

                                                    // USER_LOGIN goes out before MainActivity is
                                                    // restarted, so any receivers alive at this point
                                                    // learn of the login.
                                                    LoginActivity.this.loginIntent = new Intent();
                                                    LoginActivity.this.loginIntent.setAction("com.ralvelin.lanroza.USER_LOGIN");
                                                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(LoginActivity.this.loginIntent);

                                                    // 登陆成功之后，创建或打开对应用户的数据库 user_(user_id).db
                                                    // 当切换用户后，每个用户的数据能够相互隔离
                                                    String db_name = "user_" + User.getCurrentUser().getUser_id() + ".db";

                                                    // Opened with a null cursor factory and schema
                                                    // version 1; createTables is called right after
                                                    // construction.
                                                    DatabaseHelper helper = new DatabaseHelper(LoginActivity.this, db_name, null, 1);
                                                    helper.createTables();

                                                    // MainActivity.instance is a static reference;
                                                    // finishing an existing MainActivity before starting
                                                    // a new one avoids leaving an instance from before
                                                    // the login on the back stack.
                                                    if (MainActivity.instance != null) {
                                                        MainActivity.instance.finish();
                                                    }

                                                    loginIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                    // The extra f=1 goes with the new MainActivity
                                                    // intent.
                                                    loginIntent.putExtra("f", 1);

                                                    startActivity(loginIntent);
                                                    LoginActivity.this.finish();
                                                }


                                                break;

                                            case 20000:
                                                LoginActivity.this.showSneaker(R.string.login_fail);
                                                break;

                                            case 20003:
                                                LoginActivity.this.showSneaker(R.string.wrong_pwd);

                                                break;

                                            case 2:
                                                LoginActivity.this.showSneaker(R.string.tip_login);
                                                break;
                                        }
                                    }
                                    else {
                                        // 登陆失败
                                        LoginActivity.this.showSneaker(R.string.login_fail);
                                    }

                                } catch (JsonParseException e) {
                                    // A malformed body is treated as a failed login rather than
                                    // left silent.
                                    e.printStackTrace();
                                    LoginActivity.this.showSneaker(R.string.login_fail);
                                }

                            }
                            else {
                                // This branch does not read the body, so the response is closed
                                // here to release the connection.
                                response.close();
                                LoginActivity.this.showSneaker(R.string.busy);
                            }
                        }
                    };

                    // The wrapped callback, not originalCallback itself, is what gets enqueued;
                    // enqueue returns at once and the callback runs when the request ends.
                    MainThreadCallback mainThreadCallback = new MainThreadCallback(originalCallback);


                    call.enqueue(mainThreadCallback);


                }




                break;


            case R.id.register_link:

                intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);

                break;


            case R.id.forgot_input:

                intent = new Intent(LoginActivity.this, ForgotPwdActivity.class);
                startActivity(intent);


                break;
        }

    }



    /**
     * The null checks cover a destroy that comes before onCreate has created the receiver or the
     * manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.resetReceiver != null && this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(this.resetReceiver);
        }

    }
}

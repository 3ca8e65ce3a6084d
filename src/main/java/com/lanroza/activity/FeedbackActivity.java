/*
 * Collects the user's feedback text and posts it to the feedback endpoint. The type extra (default
 * 1) sets the title, and type 2 also adds obj_type and obj_id to the form. onClick drops blank
 * text or a tap made while a send is outstanding, hides the keyboard, then calls send. The sending
 * flag is set before the request is queued and cleared in both callbacks. Only a response with
 * code 0 thanks the user and closes the screen.
 */
package com.lanroza.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Sends the user's text to "feedback". Opened from Settings it is a suggestion (type 1); a
 * report passes type 2 with obj_type and the reported card_id.
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleView;
    TextView submitButton;
    private EditText feedbackInput;

    private int type;
    private int objType;
    private String cardId;
    private boolean sending = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Defaults are type 1 and obj_type 0, with a null card_id, when the caller passes nothing.
        type = getIntent().getIntExtra("type", 1);
        objType = getIntent().getIntExtra("obj_type", 0);
        cardId = getIntent().getStringExtra("card_id");

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_txt);
        // Type 2 gets the report title; every other value gets the suggestions title.
        titleView.setText(type == 2 ? R.string.feedback_report_title : R.string.title_suggestions);
        submitButton = (TextView) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
        feedbackInput = (EditText) findViewById(R.id.editInput);
        feedbackInput.addTextChangedListener(new FeedbackTextWatcher(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.submitButton:
                String info = feedbackInput.getText().toString().trim();
                // Empty text sends nothing, matching the disabled colour the watcher gives it.
                if (AppUtils.isBlank(info) || sending) {
                    return;
                }
                CommonUtils.hideKeyboard(this, feedbackInput);
                send(info);
                break;
        }
    }

    private void send(String info) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("type", String.valueOf(type))
                .add("info", info)
                .add("app_type", "2")
                .add("user_id", AppConfig2.userId)
                .add("version", AppConfig2.appVersion);
        if (type == 2) {
            builder.add("obj_type", String.valueOf(objType));
            // A missing card_id is sent as an empty obj_id rather than being left out.
            builder.add("obj_id", cardId == null ? "" : cardId);
        }
        Request request = RequestFactory.buildRequest(new Request.Builder(), builder.build(), "feedback");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // Raised before enqueue so a second tap cannot send the same text twice.
        sending = true;
        call.enqueue(new RequestCallback<String>(new ResultListener<String>() {
            @Override
            public void onReqSuccess(String response) {
                sending = false;
                // A blank body counts as a failure.
                JSONResult<Object> result = AppUtils.isBlank(response) ? null : JSONCommonResult.fromJsonString(response);
                if (result != null && result.code == 0) {
                    AppUtils.showToast(FeedbackActivity.this, R.string.feedback_thanks);
                    finish();
                } else {
                    // On failure the screen stays open with the text still typed, so the user can
                    // submit again.
                    CommonUtils.showSneaker(FeedbackActivity.this, getString(R.string.busy), R.color.alert);
                }
            }

            @Override
            public void onReqFailed(String message) {
                sending = false;
                CommonUtils.showSneaker(FeedbackActivity.this, getString(R.string.busy), R.color.alert);
            }
        }));
    }
}

/*
 * Runs a purchase flow as a sequence of steps drawn in the list footer. onCreate reads the extras,
 * registers for pay broadcasts and shows the first step; showStep sets step, addStep rebuilds
 * currentStep's choices and refreshSteps draws them with a hint. A tapped choice is appended to
 * selections as a history row, then either changes step locally or goes to PayHandler, which posts
 * a prepay order or a gem gift behind the loading popup. A WeChat result broadcast sets paid and
 * asks for a session reload, and only the reload broadcast that follows picks the ending from
 * payingStep.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.PayStep;
import com.ralvelin.lanroza.model.PayStepSelection;
import com.ralvelin.lanroza.model.Teacher;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.UserTeacher;
import com.ralvelin.lanroza.model.WeChatPrePay;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.mm.opensdk.modelpay.PayReq;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The purchase screen. Extras: pay_step (1 VIP, 2 gems, 4 a course, 6 a teacher's service, 7 give
 * a gem), pay_type ("vip", "gems", "course", "teacher", "teacher_renew", "give_gem"), pay_action
 * (why: "vip", "vip_course", "course", "post_card", "backup", "give_gem" or ""), uid (who gets the
 * gem), flag (1 when opened from a chat, which hears GIVE_GEM_SUCCESS), data (the Teacher,
 * UserTeacher or CourseDetails bought), time (how long a card post must wait without VIP).
 * A step shows what is bought and its choices; a choice asks "pay_prepay" for a WeChat order,
 * sets User.user_action so WXPayEntryActivity routes the result, and sends the PayReq. After
 * WeChat's success broadcast the session is reloaded, so VIP and gems shown are the server's.
 */
public class PayActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.ReceiverCallback {

    // Step types: the first four are pay_step values, the last two follow a payment.
    static final int STEP_VIP = 1;
    static final int STEP_GEMS = 2;
    static final int STEP_COURSE = 4;
    static final int STEP_TEACHER = 6;
    static final int STEP_GIVE_GEM = 7;
    static final int STEP_DONE = 8;
    static final int STEP_CANCELLED = 9;
    // User.user_action of a teacher's service; WXPayEntryActivity compares with this literal.
    static final int ACTION_TEACHER = 5;

    private ImageButton backButton;
    private ImageView closeButton;
    private TextView titleView;
    private ListView stepList;
    private LinearLayout footerView;
    private TextView titleText;
    private LinearLayout optionContainer;
    private LinearLayout hintLayout;
    private TextView hintText;
    private StepAdapter stepAdapter;

    /**
     * List rows, one per tapped choice in tap order. Rows are only appended, so the history
     * outlives step changes.
     */
    private List<PayStepSelection> selections = new ArrayList<>();
    /**
     * Rebuilt by addStep for each step shown. It is null for an unknown step type, and then
     * refreshSteps draws no choices.
     */
    private PayStep currentStep;
    /**
     * option() writes name and selection into this object, passes it to
     * RequestFactory.addSelection, and keeps what that call returns as the object the next
     * option() writes into.
     */
    private PayStepSelection currentSelection;

    private int payStep;
    private String payType;
    private String payAction;
    private String uid;
    private int flag;
    private String waitTime;
    /**
     * Empty until onCreate copies them from a Teacher or UserTeacher extra; later uses still guard
     * against null because those copied fields may be null.
     */
    private String teacherId = "", teacherName = "", teacherPrice = "", teacherPid = "", teacherEnd = "";
    private CourseDetails course;

    // The step shown, the product step being paid, and the title of the done step.
    private int step;
    /**
     * Set only when a product choice sends a prepay. It chooses the ending after a payment and is
     * the step that retry shows again.
     */
    private int payingStep;
    private String doneText = "";
    // A pay broadcast arrived; the session reload that follows ends the purchase.
    private boolean paid = false;

    private User user;
    private PayHandler payHandler;
    private PopupWindow loadingPopup;
    private ImageView loadingImage;
    AnimationDrawable loadingAnimation;

    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = User.getCurrentUser();
        // Every purchase belongs to an account.
        if (!user.logined()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_pay);

        // pay_step defaults to VIP, and a missing pay_type is derived from it: 2 gives "gems", 7
        // gives "give_gem" and any other step gives "vip".
        payStep = getIntent().getIntExtra("pay_step", STEP_VIP);
        payType = getIntent().getStringExtra("pay_type");
        payAction = getIntent().getStringExtra("pay_action");
        uid = getIntent().getStringExtra("uid");
        flag = getIntent().getIntExtra("flag", 0);
        waitTime = getIntent().getStringExtra("time");
        if (payType == null) {
            payType = payStep == STEP_GEMS ? "gems" : payStep == STEP_GIVE_GEM ? "give_gem" : "vip";
        }
        // payAction is added to every prepay form and compared with "backup" and "vip_course", so
        // null becomes empty.
        if (payAction == null) {
            payAction = "";
        }
        // Only these three kinds are used; any other Parcelable, or none, leaves the teacher
        // fields empty and course null.
        Parcelable data = getIntent().getParcelableExtra("data");
        if (data instanceof Teacher) {
            Teacher teacher = (Teacher) data;
            teacherId = teacher.user_id;
            teacherName = teacher.nickname;
            teacherPrice = teacher.service_price;
            teacherPid = teacher.service_pid;
            teacherEnd = teacher.end_date;
        } else if (data instanceof UserTeacher) {
            UserTeacher teacher = (UserTeacher) data;
            // A UserTeacher may carry the teacher's id in tid or in uid; a blank tid falls back to
            // uid.
            teacherId = AppUtils.isBlank(teacher.tid) ? teacher.uid : teacher.tid;
            teacherName = teacher.nickname;
            teacherPrice = teacher.service_price;
            teacherPid = teacher.service_pid;
            teacherEnd = teacher.end_date;
        } else if (data instanceof CourseDetails) {
            course = (CourseDetails) data;
        }

        // Registered before any payment can start so result broadcasts reach onSessionRestart;
        // onDestroy unregisters it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.USER_VIP_UPDATE");
        intentFilter.addAction("com.ralvelin.lanroza.USER_VIP_COURSE_UPDATE");
        intentFilter.addAction("com.ralvelin.lanroza.USER_BUY_GEMS");
        intentFilter.addAction("com.ralvelin.lanroza.USER_BUY_COURSE");
        intentFilter.addAction("com.ralvelin.lanroza.USER_BUY_TEACHER");
        intentFilter.addAction("com.ralvelin.lanroza.USER_PAY_CANCEL");
        // onSessionRestart ignores this action unless a pay broadcast set paid first.
        intentFilter.addAction("com.ralvelin.lanroza.USER_RESTART_SESSION");
        broadcastManager.registerReceiver(receiver, intentFilter);

        payHandler = new PayHandler();

        backButton = (ImageButton) findViewById(R.id.step_back);
        backButton.setOnClickListener(this);
        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new PayCloseClickListener(this));
        titleView = (TextView) findViewById(R.id.title_txt);
        stepList = (ListView) findViewById(R.id.step_list);
        // The footer holds the current step's title, choices and hint below the rows of earlier
        // choices; it is added before setAdapter, which older ListView versions require.
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.view_steps_footer, stepList, false);
        titleText = (TextView) footerView.findViewById(R.id.title_text);
        optionContainer = (LinearLayout) footerView.findViewById(R.id.option_container);
        hintLayout = (LinearLayout) footerView.findViewById(R.id.hint_layout);
        hintText = (TextView) footerView.findViewById(R.id.hint_text);

        // addStep reads step, so it is set first. The window title keeps this first step's title,
        // while later steps change only the footer title.
        step = payStep;
        addStep();
        titleView.setText(currentStep != null ? currentStep.title : "");
        // Created before refreshSteps, which calls notifyDataSetChanged on it.
        stepAdapter = new StepAdapter(this);
        stepList.addFooterView(footerView);
        stepList.setAdapter(stepAdapter);
        refreshSteps();
    }

    /**
     * Builds the PayStep of the current step. Each choice's name is its label and its selection
     * the product code sent to the server ("close", "retry", "give" and "buy" act here). An
     * unknown step leaves none.
     */
    private void addStep() {
        // Each call starts a new step and choice list, dropping the previous step's choices;
        // selections keeps the history.
        currentStep = new PayStep();
        currentStep.selectbtn = new ArrayList<>();
        currentSelection = new PayStepSelection();
        switch (step) {
            case STEP_VIP:
                currentStep.title = getString(R.string.pay_title_vip);
                currentSelection = option(getString(R.string.pay_vip_1), "vip_1");
                currentSelection = option(getString(R.string.pay_vip_3), "vip_3");
                currentSelection = option(getString(R.string.pay_vip_12), "vip_12");
                break;
            case STEP_GEMS:
                currentStep.title = getString(R.string.pay_title_gems);
                currentSelection = option(getString(R.string.pay_gems_6), "gems_6");
                currentSelection = option(getString(R.string.pay_gems_30), "gems_30");
                currentSelection = option(getString(R.string.pay_gems_98), "gems_98");
                break;
            case STEP_COURSE:
                currentStep.title = getString(R.string.pay_title_course);
                // Without a CourseDetails extra the course step offers no choice.
                if (course != null) {
                    currentSelection = option(String.format(getString(R.string.pay_course_option), course.product_price), course.course_id);
                }
                break;
            case STEP_TEACHER:
                currentStep.title = getString("teacher_renew".equals(payType) ? R.string.pay_title_teacher_renew : R.string.pay_title_teacher);
                // A blank service_pid sends the product "teacher", and a null price shows as empty
                // text in the label.
                currentSelection = option(String.format(getString(R.string.pay_teacher_option), teacherPrice == null ? "" : teacherPrice),
                        AppUtils.isBlank(teacherPid) ? "teacher" : teacherPid);
                break;
            case STEP_GIVE_GEM:
                currentStep.title = getString(R.string.pay_title_give_gem);
                // With no gem left the only choice is buying some first.
                if (user.getGems() > 0) {
                    currentSelection = option(getString(R.string.pay_give_one), "give");
                } else {
                    currentSelection = option(getString(R.string.pay_buy_gems), "buy");
                }
                break;
            case STEP_DONE:
                // doneText starts empty, so callers set it before showStep(STEP_DONE).
                currentStep.title = doneText;
                currentSelection = option(getString(R.string.is_ok), "close");
                break;
            case STEP_CANCELLED:
                currentStep.title = getString(R.string.pay_cancelled);
                currentSelection = option(getString(R.string.pay_retry), "retry");
                currentSelection = option(getString(R.string.pay_close), "close");
                break;
            default:
                currentStep = null;
                return;
        }
        // Unknown steps return before this. OptionClickListener reads step_type to pick the
        // pay_type and to record payingStep.
        currentStep.step_type = step;
    }

    /**
     * Appends one choice to currentStep.selectbtn. addStep creates currentStep and
     * currentSelection before any call.
     */
    private PayStepSelection option(String name, String selection) {
        currentSelection.name = name;
        currentSelection.selection = selection;
        return RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
    }

    /**
     * What is bought, under the choices: the wait a VIP skips, the gem balance, the teacher.
     */
    private String hintOf(int stepType) {
        switch (stepType) {
            case STEP_VIP:
                // A wait time, given when a card post needs one, takes priority over the backup
                // and plain VIP hints.
                if (!AppUtils.isBlank(waitTime)) {
                    return String.format(getString(R.string.pay_wait_hint), waitTime);
                }
                return getString("backup".equals(payAction) ? R.string.pay_backup_hint : R.string.pay_vip_hint);
            case STEP_GEMS:
            case STEP_GIVE_GEM:
                // Reads the gems of the cached user, so after a reload the new balance shows only
                // once user has been replaced.
                return String.format(getString(R.string.pay_gems_balance), user.getGems());
            case STEP_COURSE:
                return course == null ? null : course.name;
            case STEP_TEACHER:
                String hint = String.format(getString(R.string.pay_teacher_hint), teacherName == null ? "" : teacherName);
                if (!AppUtils.isBlank(teacherEnd)) {
                    hint = hint + " " + String.format(getString(R.string.teacher_expired_at), teacherEnd);
                }
                return hint;
            default:
                return null;
        }
    }

    /**
     * Draws the choices of the current step.
     */
    private void refreshSteps() {
        // Old choice views are removed on every redraw, so only the current step's choices remain.
        optionContainer.removeAllViews();
        if (currentStep != null) {
            titleText.setText(currentStep.title);
            // Each choice becomes a full-width TextView 38dp high with a 6dp gap below it.
            for (int j = 0; j < currentStep.selectbtn.size(); j++) {
                PayStepSelection choice = currentStep.selectbtn.get(j);
                TextView optionView = new TextView(this);
                LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 38));
                optionParams.setMargins(0, 0, 0, AppUtils.dpToPx(this, 6));
                optionView.setLayoutParams(optionParams);
                optionView.setGravity(Gravity.CENTER);
                optionView.setBackgroundResource(R.drawable.shape_rect_gradient_5radius);
                optionView.setTextColor(getResources().getColor(R.color.white));
                optionView.setText(choice.name);
                // A "close" choice gets PayCloseClickListener instead, so it adds no row to
                // selections.
                if ("close".equals(choice.selection)) {
                    optionView.setOnClickListener(new PayCloseClickListener(this));
                } else {
                    // The listener keeps this step and index, so a later step change does not
                    // alter what the tap means.
                    optionView.setOnClickListener(new OptionClickListener(currentStep, j));
                }
                optionContainer.addView(optionView);
            }
        }
        // The hint follows step even when currentStep is null; an empty or null hint hides its
        // layout.
        String hint = hintOf(step);
        if (AppUtils.isBlank(hint)) {
            hintLayout.setVisibility(View.GONE);
        } else {
            hintLayout.setVisibility(View.VISIBLE);
            hintText.setText(hint);
        }
        stepAdapter.notifyDataSetChanged();
    }

    /**
     * Every step change goes through here. The window title is left as it was.
     */
    private void showStep(int stepType) {
        step = stepType;
        addStep();
        refreshSteps();
    }

    void showLoading() {
        // The popup and its animation are built once and reused.
        if (loadingPopup == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.popup_pay_loading, null);
            loadingImage = (ImageView) view.findViewById(R.id.pay_loading_img);
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            loadingPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setOnDismissListener(new PayDismissListener(this));
        }
        // Skipped when the popup is already up, or when the activity is finishing, because no
        // window may be shown for a closing activity.
        if (!loadingPopup.isShowing() && !isFinishing()) {
            loadingPopup.showAtLocation(stepList, Gravity.CENTER, 0, 0);
            // Posted to the image so PayStartRunnable runs after the popup's view is attached.
            loadingImage.post(new PayStartRunnable(this));
        }
    }

    void dismissLoading() {
        CommonUtils.dismissPopup(loadingPopup);
    }

    /** The server's message of a refused request, or a general failure. */
    void showFailure(JSONResult<?> result) {
        // The server's msg is used when the result has one; otherwise the generic pay_failed text
        // shows.
        CommonUtils.showSneaker(this, result != null && !AppUtils.isBlank(result.msg) ? result.msg : getString(R.string.pay_failed), R.color.alert);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.step_back) {
            finish();
        }
    }

    /**
     * Pay results arrive from WXPayEntryActivity. A success reloads the session first, and the
     * reloaded user decides what is shown.
     */
    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.ralvelin.lanroza.USER_VIP_UPDATE":
            case "com.ralvelin.lanroza.USER_VIP_COURSE_UPDATE":
            case "com.ralvelin.lanroza.USER_BUY_GEMS":
            case "com.ralvelin.lanroza.USER_BUY_COURSE":
            case "com.ralvelin.lanroza.USER_BUY_TEACHER":
                // paid marks that the next session reload ends this purchase. The loading popup
                // stays up until that reload arrives.
                paid = true;
                showLoading();
                user.restartSession(this);
                break;
            case "com.ralvelin.lanroza.USER_RESTART_SESSION":
                // Reloads not caused by a payment here are ignored.
                if (!paid) {
                    return;
                }
                paid = false;
                dismissLoading();
                // Re-read because the cached object predates the payment.
                user = User.getCurrentUser();
                // VIP hands over to ThankYouActivity and closes with RESULT_OK. Gems bought in
                // order to give return to the giving step. Any step that is not VIP, gems or
                // course, such as a teacher's service, takes the last branch.
                if (payingStep == STEP_VIP) {
                    Intent thanks = new Intent(this, ThankYouActivity.class);
                    thanks.putExtra("thank_type", 2);
                    thanks.putExtra("is_vip", user.getIs_vip());
                    thanks.putExtra("expires_in", user.getExpires_in());
                    startActivity(thanks);
                    setResult(RESULT_OK);
                    finish();
                } else if (payingStep == STEP_GEMS && "give_gem".equals(payType)) {
                    // Gems bought to give: back to giving, with the new balance.
                    showStep(STEP_GIVE_GEM);
                } else if (payingStep == STEP_GEMS) {
                    // Example: if the reloaded user has 30 gems, the done title is pay_done_gems
                    // formatted with 30.
                    doneText = String.format(getString(R.string.pay_done_gems), user.getGems());
                    showStep(STEP_DONE);
                } else if (payingStep == STEP_COURSE) {
                    doneText = getString(R.string.pay_done_course);
                    showStep(STEP_DONE);
                } else {
                    doneText = getString(R.string.pay_done_teacher);
                    showStep(STEP_DONE);
                }
                break;
            case "com.ralvelin.lanroza.USER_PAY_CANCEL":
                // Clearing paid makes a later unrelated reload do nothing. The cancelled step
                // offers retry of payingStep or close.
                paid = false;
                dismissLoading();
                showStep(STEP_CANCELLED);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and manager are null when onCreate returned early for a logged-out user,
        // hence the check below.
        dismissLoading();
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * A tap on one choice of one step; the choice is recorded as a row first.
     */
    class OptionClickListener implements View.OnClickListener {
        /**
         * Holds the PayStep it was built for rather than currentStep, so the choice and step_type
         * match the step that was tapped.
         */
        private PayStep step;
        private int optionIndex;

        OptionClickListener(PayStep step, int optionIndex) {
            this.step = step;
            this.optionIndex = optionIndex;
        }

        @Override
        public void onClick(View v) {
            PayStepSelection choice = step.selectbtn.get(optionIndex);
            // The row's name is the step title and its value the choice label, as StepAdapter
            // shows them.
            PayStepSelection row = new PayStepSelection();
            row.name = step.title;
            row.selection = choice.name;
            selections.add(row);
            stepAdapter.notifyDataSetChanged();

            // retry, buy and give are handled on this screen. Any other selection is a product
            // code, and payingStep is recorded before prepay so the reload later knows what was
            // paid.
            switch (choice.selection) {
                case "retry":
                    // Shows again the product step whose payment was cancelled.
                    showStep(payingStep);
                    break;
                case "buy":
                    // payType stays "give_gem", which is how the reload after buying returns to
                    // the giving step.
                    showStep(STEP_GEMS);
                    break;
                case "give":
                    payHandler.giveGem();
                    break;
                default:
                    payingStep = step.step_type;
                    payHandler.prepay(step.step_type, choice.selection);
                    break;
            }
        }
    }

    /**
     * The requests of this screen: a prepay order for a product, and giving one gem.
     */
    class PayHandler {

        /**
         * POSTs pay_prepay {user_id, access_token, pay_type, pay_action, product[, tid]}; the reply
         * is a WeChatPrePay order.
         */
        void prepay(int stepType, String product) {
            // VIP and gem steps send fixed pay_types. Course and teacher steps send the pay_type
            // extra, for example "teacher_renew" for a renewal.
            String type = stepType == STEP_VIP ? "vip" : stepType == STEP_GEMS ? "gems" : payType;
            FormBody.Builder builder = new FormBody.Builder()
                    .add("user_id", AppConfig2.userId)
                    .add("access_token", AppConfig2.accessToken)
                    .add("pay_type", type)
                    .add("pay_action", payAction)
                    .add("product", product);
            // Only a teacher's service carries tid, empty when no teacher id is known.
            if (stepType == STEP_TEACHER) {
                builder.add("tid", teacherId == null ? "" : teacherId);
            }
            // A VIP bought for a VIP course, and a course, answer the course screen.
            int userAction = stepType == STEP_VIP ? ("vip_course".equals(payAction) ? AppConfig2.ACTION_VIP_COURSE : AppConfig2.ACTION_VIP)
                    : stepType == STEP_GEMS ? AppConfig2.ACTION_GEMS : stepType == STEP_COURSE ? AppConfig2.ACTION_COURSE : ACTION_TEACHER;
            Request request = RequestFactory.buildRequest(new Request.Builder(), builder.build(), "pay_prepay");
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            // Shown before the request is queued; PrePayCallback dismisses it on success and on
            // failure.
            showLoading();
            call.enqueue(new RequestCallback<String>(new PrePayCallback(userAction)));
        }

        /** POSTs gem_give {user_id, access_token, uid}; the reply holds the giver's gems left. */
        void giveGem() {
            FormBody formBody = new FormBody.Builder()
                    .add("user_id", AppConfig2.userId)
                    .add("access_token", AppConfig2.accessToken)
                    .add("uid", uid == null ? "" : uid)
                    .build();
            Request request = RequestFactory.buildRequest(new Request.Builder(), formBody, "gem_give");
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            showLoading();
            // PayResultCallback dismisses the loading popup on both outcomes.
            call.enqueue(new RequestCallback<String>(new PayResultCallback()));
        }

        /**
         * Sends WeChat the order the server made. user_action tells WXPayEntryActivity which
         * broadcast the result becomes.
         */
        class PrePayCallback implements ResultListener<String> {
            /**
             * Fixed when the request is made, so the action matches the step that was paid even if
             * the shown step changes meanwhile.
             */
            private final int userAction;

            PrePayCallback(int userAction) {
                this.userAction = userAction;
            }

            @Override
            public void onReqSuccess(String response) {
                dismissLoading();
                JSONResult<WeChatPrePay> result = null;
                if (!AppUtils.isBlank(response)) {
                    try {
                        // Gives Gson the full generic type, so data is filled as a WeChatPrePay.
                        Type type = new PrePayResultType(this).getType();
                        result = new Gson().fromJson(response, type);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                // A blank body, unparseable JSON, a non-zero code or missing data each end in
                // showFailure; a null result shows the generic text.
                if (result == null || result.code != 0 || result.data == null) {
                    showFailure(result);
                    return;
                }
                WeChatPrePay prePay = result.data;
                PayReq req = new PayReq();
                req.appId = prePay.appid;
                req.partnerId = prePay.partnerid;
                req.prepayId = prePay.prepayid;
                req.nonceStr = prePay.noncestr;
                // The server's numeric timestamp is sent to WeChat as a string.
                req.timeStamp = String.valueOf(prePay.timestamp);
                req.packageValue = prePay._package;
                req.sign = prePay.sign;
                // Set before sendReq so the action is in place when WeChat answers. It is reset to
                // 0 when nothing was sent, either because no WeChat API exists or because sendReq
                // returned false.
                user.setUser_action(userAction);
                if (WytApplication.wxApi == null || !WytApplication.wxApi.sendReq(req)) {
                    user.setUser_action(0);
                    CommonUtils.showSneaker(PayActivity.this, getString(R.string.pay_no_wechat), R.color.alert);
                }
            }

            @Override
            public void onReqFailed(String message) {
                dismissLoading();
                showFailure(null);
            }
        }

        /**
         * The gem gift's reply. A chat (flag 1) hears GIVE_GEM_SUCCESS and sends the gem message
         * itself; elsewhere the done step shows.
         */
        class PayResultCallback implements ResultListener<String> {
            @Override
            public void onReqSuccess(String response) {
                dismissLoading();
                JSONResult<Map<String, String>> result = null;
                if (!AppUtils.isBlank(response)) {
                    try {
                        // Gives Gson the type JSONResult<Map<String, String>>, so the gems count
                        // is read as a string.
                        Type type = new PayMapResultType(this).getType();
                        result = new Gson().fromJson(response, type);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                // The balance is stored whenever the reply carries gems, even on a refusal, so the
                // redraw below offers buying once it reaches 0.
                if (result != null && result.data != null && !AppUtils.isBlank(result.data.get("gems"))) {
                    user.setGems(Integer.parseInt(result.data.get("gems")));
                }
                if (result != null && result.code == 0) {
                    // From a chat, the screen closes with RESULT_OK after the broadcast.
                    if (flag == 1) {
                        broadcastManager.sendBroadcast(new Intent("com.ralvelin.lanroza.GIVE_GEM_SUCCESS"));
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        doneText = getString(R.string.pay_gem_given);
                        showStep(STEP_DONE);
                    }
                } else {
                    showFailure(result);
                    // The balance may have changed: redraw the choices (buying when none is left).
                    showStep(STEP_GIVE_GEM);
                }
            }

            @Override
            public void onReqFailed(String message) {
                dismissLoading();
                showFailure(null);
            }
        }
    }

    /**
     * Rows show the choices made so far.
     */
    private class StepAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        StepAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Only rows in selections are counted; ListView adds the footer on its own.
            return selections.size();
        }

        @Override
        public Object getItem(int position) {
            return selections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused, and both texts are set every time so it shows no stale
            // values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_step_item, parent, false);
            }
            PayStepSelection row = selections.get(position);
            ((TextView) convertView.findViewById(R.id.item_title)).setText(row.name);
            ((TextView) convertView.findViewById(R.id.value_text)).setText(row.selection);
            return convertView;
        }
    }
}

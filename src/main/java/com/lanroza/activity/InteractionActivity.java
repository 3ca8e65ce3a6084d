/*
 * Runs a step-by-step dialog in which each step shows a title and a column of tappable options in
 * the list footer, and each recorded answer is added to a history list above it. The starting step
 * and extra inputs come from the launching intent. addStep builds a PayStep for the current step
 * number and stores it in steps, and refreshSteps redraws the footer from the stored step that
 * matches that number. OptionClickListener reacts to a tap in one of four ways: it records the
 * answer, closes the screen, starts a share, or posts a feedback or report form whose success
 * moves to a later step. Share outcomes come back as local broadcasts handled by onSessionRestart,
 * which builds the result step. The fields step, currentStep and currentSelection are navigation
 * and scratch state that all of these methods write.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.PayStep;
import com.ralvelin.lanroza.model.PayStepSelection;
import com.lanroza.utils.AppHelper;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.TextHelper;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.RequestFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the receiver callback so the WytBroadcastReceiver registered in onCreate can deliver
 * share outcomes to onSessionRestart.
 */
public class InteractionActivity extends AppCompatActivity implements WytBroadcastReceiver.ReceiverCallback {
    private ImageButton backButton;
    private ImageView closeButton;
    private ListView stepList;
    private LinearLayout footerView;
    /**
     * Every step built so far, in creation order; entries are never removed, so one step number
     * can appear more than once.
     */
    private List<PayStep> steps = new ArrayList<>();
    /**
     * Number of the step being shown; addStep handles 1 to 8 only, and refreshSteps draws options
     * only for a stored step with this number.
     */
    private int step;
    private LinearLayout hintLayout;
    private TextView hintText;
    private TextView titleText;
    private LinearLayout optionContainer;
    /**
     * Scratch values reused for each option while refreshSteps builds the footer.
     */
    private int optionCount;
    private double alphaLevel;
    private OptionClickListener optionListener;
    private StepAdapter stepAdapter;
    private SpannableBuilder spanBuilder;
    private PayStep currentStep;
    /**
     * Scratch selection overwritten by addStep, refreshSteps, the adapter's getView and onClick,
     * so it holds whatever the last of them touched.
     */
    private PayStepSelection currentSelection;
    /**
     * Answer history shown by StepAdapter: each entry stores the step title as name and the tapped
     * option text as selection.
     */
    private List<PayStepSelection> selections = new ArrayList<>();

    /**
     * Launch mode from the intent, 0 when absent; types 1 and 3 bring content, type 3 also a url
     * and a visible hint, and type 4 a user_id.
     */
    private int type;
    private String content = "";
    private String url = "";
    private String userId = "";
    /**
     * Title of the share result step; onSessionRestart sets it just before addStep reads it for
     * steps 4 and 5, and it stays null until a share broadcast arrives.
     */
    private String resultTitle;

    private WytBroadcastReceiver resultReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reused for each form post that onClick builds.
     */
    private RequestBody formBody;
    private Request request;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_payment);

        // A missing extra falls back to type 0 and step 1.
        type = getIntent().getIntExtra("type", 0);
        step = getIntent().getIntExtra("step", 1);
        if(type == 1 || type == 3) {
            content = getIntent().getStringExtra("content");
        }

        if(type == 3) {
            url = getIntent().getStringExtra("url");
        }

        if(type == 4) {
            userId = getIntent().getStringExtra("user_id");
        }

        // Listens for the three share outcome actions; onDestroy must unregister this same
        // receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        resultReceiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.SHAER_CANCEL");
        intentFilter.addAction("com.ralvelin.lanroza.SHAER_FAILED");
        intentFilter.addAction("com.ralvelin.lanroza.SHAER_SUCCESS");
        broadcastManager.registerReceiver(resultReceiver, intentFilter);

        backButton = (ImageButton) this.findViewById(R.id.step_back);
        backButton.setOnClickListener(new InteractionCloseListener(this));

        closeButton = (ImageView) this.findViewById(R.id.close_button);
        stepList = (ListView) this.findViewById(R.id.step_list);
        // Inflated against the list without attaching it, so its layout params resolve for a
        // ListView footer; it is attached later with addFooterView.
        footerView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.view_steps_footer, stepList, false);
        titleText = (TextView) footerView.findViewById(R.id.title_text);
        optionContainer = (LinearLayout) footerView.findViewById(R.id.option_container);
        hintLayout = (LinearLayout) footerView.findViewById(R.id.hint_layout);
        hintText = (TextView) footerView.findViewById(R.id.hint_text);
        // Builds the first step before the adapter exists, so refreshSteps below has a stored step
        // to draw.
        addStep();

        stepAdapter = new StepAdapter(this);
        // The adapter already exists here, so refreshSteps also calls notifyDataSetChanged on it,
        // even though the list has no adapter yet.
        refreshSteps();
        // The footer is added before setAdapter, which older ListView versions require.
        stepList.addFooterView(footerView);
        stepList.setAdapter(stepAdapter);

        closeButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so broadcasts stop reaching this activity after
        // it is destroyed.
        broadcastManager.unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    /**
     * Builds the PayStep for the current step number, tags it with that number and appends it to
     * steps. Each case names its options in order: every name except the last goes through
     * RequestFactory.addSelection together with the option list, the selection it returns takes
     * the next name, and the last named one is added at the end. This order fixes the indices that
     * OptionClickListener.onClick tests; for example, index 3 of step 1, index 2 of steps 3 to 5
     * and index 4 of step 7 close the screen.
     */
    private void addStep() {
        switch (step) {
            case 1:
                currentStep = new PayStep();
                currentStep.title = getString(R.string.pay_step_1);
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }

                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.rtip_support_ourapp);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.rtip_support_huawei);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.rtip_support_lianlian);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.is_ok);
                break;
            case 2:
                currentStep = new PayStep();
                currentStep.title = getString(R.string.pay_step_2);
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }
                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.rticon_complete);
                break;
            case 3:
                currentStep = new PayStep();
                currentStep.title = getString(R.string.pay_step_3);
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }
                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.share_to_wechat);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.share_to_moments);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.is_ok);
                break;
            case 4:
            case 5:
                currentStep = new PayStep();
                // Steps 4 and 5 take their title from resultTitle, so they must be built after
                // onSessionRestart sets it; they offer the same options as step 3, so sharing can
                // be repeated from the result.
                currentStep.title = resultTitle;
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }
                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.share_to_wechat);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.share_to_moments);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.is_ok);
                break;
            case 6:
                currentStep = new PayStep();
                currentStep.title = getString(R.string.feedback_title_voucher);
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }
                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.redeem_orders);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.input_voucher_manual);
                break;
            case 7:
                currentStep = new PayStep();
                currentStep.title = getString(R.string.report_title);
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }

                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.insult_others);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.violate_rules);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.report_type3);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.harrass);
                currentSelection = RequestFactory.addSelection(currentStep.selectbtn, currentSelection);
                currentSelection.name = getString(R.string.others);
                break;
            case 8:
                currentStep = new PayStep();
                currentStep.title = getString(R.string.report_completed);
                if(currentStep.selectbtn == null) {
                    currentStep.selectbtn = new ArrayList<>();
                }
                currentSelection = new PayStepSelection();
                currentSelection.name = getString(R.string.rticon_complete);
                break;
            // Any other step number builds nothing, and the code after the switch is skipped.
            default:
                return;
        }

        // Adds the last named option of the case to the step's list.
        currentStep.selectbtn.add(currentSelection);
        currentStep.step_type = step;
        steps.add(currentStep);
    }

    /**
     * Redraws the footer for the current step number. It shows the hint only for launch type 3,
     * then scans all stored steps. For each step whose step_type matches, it clears the option
     * container and builds one text view per option. Since every match clears and rebuilds, the
     * most recently added step with that number is what stays on screen. It ends by notifying the
     * adapter, so newly recorded answers in selections appear.
     */
    private void refreshSteps() {
        if(type == 3) {
            hintLayout.setVisibility(View.VISIBLE);
            hintText.setText(content);
        } else {
            hintLayout.setVisibility(View.GONE);
        }

        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                currentStep = steps.get(i);
                if (currentStep.step_type == step) {
                    titleText.setText(currentStep.title);
                    if (currentStep.selectbtn != null) {
                        optionContainer.removeAllViews();
                        optionCount = currentStep.selectbtn.size();
                        if (optionCount > 0) {
                            for (int j = 0; j < optionCount; j++) {
                                currentSelection = currentStep.selectbtn.get(j);
                                TextView optionView = new TextView(InteractionActivity.this);
                                LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(InteractionActivity.this, 38));
                                optionParams.setMargins(0, 0, 0, AppUtils.dpToPx(InteractionActivity.this, 2));
                                optionView.setLayoutParams(optionParams);
                                optionView.setGravity(Gravity.CENTER);
                                // Gives the column rounded ends: a single option gets fully
                                // rounded corners, the first of several gets a rounded top, the
                                // last gets a rounded bottom, and middle ones get a flat colour
                                // fill.
                                if(j == 0) {
                                    if(j == (optionCount -1)) {
                                        optionView.setBackgroundResource(R.drawable.shape_rect_gradient_5radius);
                                    } else {
                                        optionView.setBackgroundResource(R.drawable.shape_rect_gradient_top_4radius);
                                    }
                                } else {
                                    if(j == (optionCount - 1)) {
                                        optionView.setBackgroundResource(R.drawable.shape_rect_gradient_bottom_4radius);
                                    } else {
                                        optionView.setBackgroundColor(ContextCompat.getColor(InteractionActivity.this, R.color.color_cccccc));
                                    }
                                    // options below the first fade out step by step
                                    alphaLevel = (100 - (j * (30 / optionCount))) / 100.0;
                                    // 30 / optionCount is integer division; with four options the
                                    // step is 7, so options 1, 2 and 3 get alpha 0.93, 0.86 and
                                    // 0.79, while option 0 keeps full opacity.
                                    optionView.setAlpha((float) alphaLevel);
                                }
                                // Each label is bold, 14sp and drawn in color_333333.
                                spanBuilder = new SpannableBuilder();
                                spanBuilder.append(
                                        currentSelection.name,
                                        new ForegroundColorSpan(ContextCompat.getColor(InteractionActivity.this, R.color.color_333333)),
                                        new AbsoluteSizeSpan(AppUtils.spToPx(InteractionActivity.this, 14)),
                                        new StyleSpan(Typeface.BOLD)
                                );

                                optionView.setText(spanBuilder);
                                // Every option view gets the viewclick1 id, which onClick checks
                                // before it acts.
                                optionView.setId(R.id.viewclick1);
                                // The listener keeps the step and the option position j; onClick
                                // uses them to look up the option name and choose the action.
                                optionListener = new OptionClickListener(currentStep, j);
                                optionView.setOnClickListener(optionListener);
                                optionContainer.addView(optionView);
                            }
                        }
                    }
                }
            }
        }

        // The guard lets refreshSteps run even when no adapter has been created.
        if(stepAdapter != null) {
            stepAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.ralvelin.lanroza.SHAER_CANCEL":
                resultTitle = getString(R.string.share_cancel);
                addStep();
                refreshSteps();
                break;
            case "com.ralvelin.lanroza.SHAER_FAILED":
                resultTitle = getString(R.string.share_failed);
                addStep();
                refreshSteps();
                break;
            case "com.ralvelin.lanroza.SHAER_SUCCESS":
                resultTitle = getString(R.string.share_success);
                addStep();
                refreshSteps();
                break;
            default:
                break;
        }
    }

    /**
     * Lists the answer history in selections, one row per recorded tap, above the options footer.
     */
    private class StepAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public StepAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Reports zero rows when the history list is null.
            return selections == null ? 0 : selections.size();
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
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so the layout params of the row's root element in XML
                // are not applied.
                convertView = inflater.inflate(R.layout.view_step_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            currentSelection = selections.get(position);
            // A blank step title hides the title and its icon, leaving only the chosen option
            // text.
            if (AppUtils.isBlank(currentSelection.name)) {
                holder.titleView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.titleView.setText(currentSelection.name);
            }
            holder.valueView.setText(currentSelection.selection);

            return convertView;
        }

        /**
         * Caches a row's views; both side panels are dimmed to 30% opacity once, when the holder
         * is created, and recycled rows keep that.
         */
        protected class ViewHolder {
            private TextView titleView;
            private ImageView iconView;
            private RelativeLayout rightPanel;
            private TextView valueView;
            private RelativeLayout leftPanel;

            public ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.item_title);
                iconView = (ImageView) view.findViewById(R.id.title_icon);
                valueView = (TextView) view.findViewById(R.id.value_text);
                leftPanel = (RelativeLayout) view.findViewById(R.id.left_panel);
                rightPanel = (RelativeLayout) view.findViewById(R.id.right_panel);
                rightPanel.setAlpha(0.3f);
                leftPanel.setAlpha(0.3f);
            }

        }
    }

    /**
     * Handles a tap on one option of one step, choosing the action by the step's step_type and the
     * option position.
     */
    class OptionClickListener implements View.OnClickListener {
        /** The reply listener of the word feedback, named for its Gson type token. */
        abstract class ResultTask implements ResultListener {
        }

        private PayStep step;
        private int optionIndex;

        public OptionClickListener(PayStep step, int optionIndex) {
            this.step = step;
            this.optionIndex = optionIndex;
        }

        @Override
        public void onClick(View v) {
            // Acts only on option views, which all carry viewclick1.
            if (v.getId() != R.id.viewclick1) {
                return;
            }

            // Only the branches that break out of the switch assign these; every other branch
            // returns, so the enqueue after the switch runs only when both are set.
            Call asyncCall;
            RequestCallback requestCallback;

            switch (this.step.step_type) {
                // Step 1 records the answer first, so the history shows it even if the screen
                // closes or the post fails.
                case 1:
                    currentSelection = new PayStepSelection();
                    currentSelection.name = this.step.title;
                    currentSelection.selection = this.step.selectbtn.get(optionIndex).name;
                    selections.add(currentSelection);
                    stepAdapter.notifyDataSetChanged();

                    // 完成按钮索引号
                    if(optionIndex == 3) {
                        finish();
                        return;
                    }

                    // The info field joins the launch content and the chosen option; content "abc"
                    // with option "X" gives "abc - X". The form also sends type 1, app_type 2, the
                    // signed-in user id and the app version.
                    formBody = new FormBody.Builder()
                            .add("type", "1")
                            .add("info", content + " - " + currentSelection.selection)
                            .add("app_type", "2")
                            .add("user_id", AppConfig2.userId)
                            .add("version", AppConfig2.appVersion)
                            .build();

                    // The target address comes from TextHelper.wrap("feedback").
                    request = new Request.Builder()
                            .url(TextHelper.wrap("feedback"))
                            .post(formBody)
                            .build();
                    asyncCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    // A non-blank reply parsed with code 0 moves to step 2 and shows its single
                    // completion option. Any other code, a parse error or a failed request leaves
                    // step 1 on screen.
                    requestCallback = new RequestCallback(new ResultTask() {
                        @Override
                        public void onReqSuccess(Object response) {
                            String clientResult = (String) response;
                            JSONResult result = null;
                            if (!AppUtils.isBlank(clientResult)) {
                                try {
                                    Type resultType = new InteractionFeedbackTypeToken(this).getType();
                                    result = (new Gson()).fromJson(clientResult, resultType);
                                    if (result.code == 0) {
                                        InteractionActivity.this.step = 2;
                                        addStep();
                                        refreshSteps();
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onReqFailed(Object response) {
                            String result = (String) response;
                        }
                    });
                    break;
                // Step 2 has only the completion option, so any tap closes the screen.
                case 2:
                    finish();
                    return;
                case 3:
                case 4:
                case 5:
                    // Index 2 is the last option of steps 3 to 5; it closes the screen without
                    // recording an answer.
                    if(optionIndex == 2) {
                        finish();
                        return;
                    }

                    currentSelection = new PayStepSelection();
                    currentSelection.name = this.step.title;
                    currentSelection.selection = this.step.selectbtn.get(optionIndex).name;
                    selections.add(currentSelection);
                    stepAdapter.notifyDataSetChanged();

                    // Options 0 and 1 set step to 4 or 5 and pass the same index to
                    // AppHelper.runInBackground. The result step is built only when a broadcast
                    // reaches onSessionRestart, so until then the footer keeps the current
                    // options.
                    if(optionIndex == 0) {
                        InteractionActivity.this.step = 4;
                        AppHelper.runInBackground(0, InteractionActivity.this);
                    } else if(optionIndex == 1) {
                        InteractionActivity.this.step = 5;
                        AppHelper.runInBackground(1, InteractionActivity.this);
                    }
                    return;
                // Option 0 opens url, which only a type 3 launch fills and which is otherwise
                // empty, in a view intent and closes the screen; option 1 just closes it.
                case 6:
                    if(optionIndex == 0) {
                        Intent intent = RequestFactory.newIntent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        finish();
                    } else if(optionIndex == 1) {
                        finish();
                    }
                    return;
                case 7:
                    // Index 4 is the last report option; it closes the screen without sending
                    // anything.
                    if(optionIndex == 4) {
                        finish();
                        return;
                    }

                    // A report needs the reported user's id from a type 4 launch; without it, the
                    // tap returns with nothing recorded or sent.
                    if(!AppUtils.isBlank(userId)) {
                        // Opens the local message database at version 1 and makes sure its tables
                        // exist before querying.
                        DatabaseHelper databaseHelper = new DatabaseHelper(InteractionActivity.this, AppConfig2.dbName,
                                null, 1, AppConfig2.getMessageTableName());
                        databaseHelper.createTables();
                        String chatInfo = "";
                        // The query pairs the signed-in user id and the reported user id over
                        // from_uid and to_uid, sorted by timeline descending and limited to 100
                        // rows. The rows go into info as a JSON array, or as an empty string when
                        // there are none.
                        Map<String, Object> findOptions = new HashMap<>();
                        findOptions.put("from_uid", AppConfig2.userId);
                        findOptions.put("to_uid", userId);
                        List<Map<String, Object>> messages = databaseHelper.selectEitherPair(findOptions, "from_uid",
                                "to_uid", "timeline", "desc", "limit 100");
                        if(messages != null && messages.size() > 0) {
                            Gson gson = new Gson();
                            chatInfo = gson.toJson(messages);
                        }

                        // sub_type is the option position plus one, so the four report reasons
                        // send 1 to 4.
                        FormBody.Builder formBuilder = new FormBody.Builder()
                                .add("version", AppConfig2.appVersion)
                                .add("type", "2")
                                .add("obj_type", "2")
                                .add("sub_type", String.valueOf(optionIndex + 1))
                                .add("app_type", "2")
                                .add("obj_id", userId);
                        formBody = RequestFactory.addPairsAndBuild(formBuilder, "user_id", AppConfig2.userId, "info", chatInfo);
                        request = RequestFactory.buildPost(new Request.Builder(), formBody, "feedback");
                        asyncCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        // Code 0 moves to step 8 and sends a CHAT_REPORT local broadcast; any
                        // other code, a null parse result or a failed request leaves step 7
                        // showing.
                        requestCallback = new RequestCallback(new ResultListener() {
                            @Override
                            public void onReqSuccess(Object response) {
                                String clientResult = (String) response;
                                JSONResult result = null;
                                if (!AppUtils.isBlank(clientResult)) {
                                    result = JSONCommonResult.fromJsonString(clientResult);
                                    if (result != null) {
                                        if(result.code == 0) {
                                            InteractionActivity.this.step = 8;
                                            addStep();
                                            refreshSteps();
                                            Intent intentBroadcast = RequestFactory.newIntent("com.ralvelin.lanroza.CHAT_REPORT");
                                            LocalBroadcastManager.getInstance(InteractionActivity.this).sendBroadcast(intentBroadcast);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object response) {
                                String result = (String) response;
                            }
                        });

                        // This is break, not return, so the request built above is enqueued after
                        // the switch.
                        break;
                    }
                    return;
                // Step 8 has only the completion option, so any tap closes the screen.
                case 8:
                    finish();
                    return;
                default:
                    return;
            }

            // Runs the prepared call asynchronously with the callback built in the same branch.
            asyncCall.enqueue(requestCallback);
        }
    }
}

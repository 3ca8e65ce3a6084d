/*
 * Shows the settings screen as an 18-row list of entries and dividers, and routes each tap to
 * another screen or action. onCreate sets up the title bar, a local broadcast receiver and the
 * SettingAdapter. The adapter reads User.getCurrentUser() each time it draws a row, so calling
 * notifyDataSetChanged is how fresh user data reaches the screen. That happens on a
 * restart-session broadcast and on an OK result from the grammar screen. onItemClick switches on
 * the row id, which equals the position, to start activities, send a union_info request or log
 * out. onDestroy unregisters the receiver that onCreate registered.
 */
package com.lanroza.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;
import cn.zalnera.SpannableBuilder;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * The activity is its own click, list-item and broadcast callback, so all three entry points share
 * nextIntent and userPrefs.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, WytBroadcastReceiver.ReceiverCallback {

    private WytBroadcastReceiver userReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton backButton;
    private TextView titleView;
    private Button hiddenButton;

    private ListView settingsList;
    private SettingAdapter adapter;

    /**
     * Every tap branch and both union_info callbacks assign this before using it, so a value left
     * from an earlier tap never matters.
     */
    private Intent nextIntent;
    /**
     * Opened in onCreate from the user_info file; only the logout row writes to it, and it writes
     * blank user_id and access_token values.
     */
    private SharedPreferences userPrefs;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        userPrefs= getSharedPreferences("user_info", Context.MODE_APPEND);

        // -- register a broadcast receiver
        userReceiver =  new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter userFilter = new IntentFilter();
        // Only the restart-session action is listened for, and onSessionRestart compares against
        // the same string, so a change to it must be made in both places.
        userFilter.addAction("com.ralvelin.lanroza.USER_RESTART_SESSION");
        broadcastManager.registerReceiver(userReceiver, userFilter);

        // setting title bar
        backButton = (ImageButton) findViewById(R.id.imbt_back_iv);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title_txt);
        titleView.setText(R.string.title_settings);
        hiddenButton = (Button) findViewById(R.id.bt_hidden);
        // The title bar's extra button has no role on this screen, so it is hidden.
        hiddenButton.setVisibility(View.GONE);

        settingsList = (ListView) findViewById(R.id.lv_main_list);
        adapter = new SettingAdapter(this);
        settingsList.setAdapter(adapter);
        // Taps arrive in onItemClick; divider rows fall through to its default branch and do
        // nothing.
        settingsList.setOnItemClickListener(this);
    }


    /**
     * Called through WytBroadcastReceiver for broadcasts that match the filter set in onCreate. A
     * null action is ignored. The restart action redraws every row, so the VIP, grammar and
     * collection values are read again from the current user.
     */
    @Override
    public void onSessionRestart(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        if (action.equals("com.ralvelin.lanroza.USER_RESTART_SESSION"))
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Request code 0 is the one the grammar row passes to startActivityForResult. On RESULT_OK the
     * list is redrawn so that row 0's count is read again; any other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the back button is registered with this listener, and it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.imbt_back_iv:
                finish();
                break;
        }
    }

    /**
     * Fixed-layout adapter with no backing data list, so getItem returns null and getItemId
     * returns the position, which onItemClick uses as its switch key. Each row's content comes
     * from resources and User.getCurrentUser() every time getView runs.
     */
    private class SettingAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public SettingAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Covers positions 0 to 17: six are dividers (see getItemViewType) and the rest are
            // entries. Adding a row means updating this count, getItemViewType, getView and
            // onItemClick together.
            return 18;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0 and 1). That way
            // ListView keeps separate recycle pools and never passes a divider view to an entry
            // row, or the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 2, 5, 7, 9, 14 and 17 are dividers (type 0), and every other position is
            // an entry row (type 1). For example, position 8 is the union entry and position 9 is
            // the divider after it.
            return (position == 2 || position == 5 || position == 7 || position == 9 || position == 14 || position == 17)?0:1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            // Entry rows reuse convertView through a ViewHolder tag. The cast holds because
            // getViewTypeCount keeps recycled views within type 1.
            if (type == 1)
            {
                ViewHolder holder;
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.view_setting_item, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                Drawable drawable;
                // Cleared for every entry row because only row 3 sets an icon. Without this, a
                // recycled view that once showed row 3 would keep the VIP icon on another row.
                holder.titleView.setCompoundDrawables(null, null, null, null);

                switch (position)
                {
                    // Two-line subtitle: a green 14sp prefix label, a line break, then a gray 14sp
                    // label, both taken from resources.
                    case 8:
                        holder.titleView.setText(R.string.str_feature_services);
                        SpannableBuilder builder8 = new SpannableBuilder();
                        builder8.appendWithSpans(getString(R.string.str_default_label_pre), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green_4acf65)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 14.0F)));
                        builder8.append("\n");
                        builder8.appendWithSpans(getString(R.string.str_default_label), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_555555)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 14.0F)));
                        holder.subtitleView.setText(builder8);
                        break;

                    case 0:
                        holder.titleView.setText(R.string.title_grammar);
                        // The count is shown only when there is a current user with a positive
                        // count. Otherwise the subtitle is cleared so a recycled view does not
                        // show a stale number.
                        if (User.getCurrentUser() != null && User.getCurrentUser().getGp_count() > 0)
                        {
                            holder.subtitleView.setText(new StringBuilder("").append(User.getCurrentUser().getGp_count()).toString());
                        }
                        else
                        {
                            holder.subtitleView.setText("");
                        }
                        break;

                    case 3:
                        holder.titleView.setText(R.string.title_vip);

                        holder.titleView.setCompoundDrawablePadding(AppUtils.dpToPx(context, 4.0F));
                        // setCompoundDrawables draws the drawable at its own bounds, so those are
                        // set to a 25dp square before it is attached, with 4dp of padding between
                        // icon and text.
                        drawable = getResources().getDrawable(R.drawable.ic_vip_white);
                        drawable.setBounds(0, 0, AppUtils.dpToPx(context, 25.0F), AppUtils.dpToPx(context, 25.0F));            //设置边界
                        holder.titleView.setCompoundDrawables(drawable, null, null, null);

                        User userDraft = User.getCurrentUser();
                        int vip = userDraft.getIs_vip();
                        // No expiry (not logged in) counts as an empty one.
                        String vipEnable = userDraft.getExpires_in() == null ? "" : userDraft.getExpires_in();

                        String ones;
                        // The suffix depends on whether the expiry date is today or later: a
                        // current date gets the due-date suffix and a past one gets the
                        // already-expired suffix. The formatted date comes before either suffix.
                        if (CommonUtils.isDateTodayOrLater(vipEnable))
                        {
                            ones = AppUtils.formatDashedDate(vipEnable) + "到期";
                        }
                        else
                        {
                            ones = AppUtils.formatDashedDate(vipEnable) + "已到期";
                        }

                        // Because && binds tighter than ||, the member branch runs when is_vip is
                        // positive, or when the expiry is non-blank and not 0000-00-00. For
                        // example, is_vip 0 with expiry 0000-00-00 falls to the not-a-member line,
                        // while is_vip 1 takes the member branch whatever the expiry.
                        if (vip > 0 || ! AppUtils.isBlank(vipEnable) && ! vipEnable.equals("0000-00-00"))
                        {
                            // Member subtitle: a green status label above a gray line holding the
                            // date and suffix, both at 14sp.
                            SpannableBuilder builder = new SpannableBuilder();
                            builder.appendWithSpans(getString(R.string.str_has_vip), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green_4acf65)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 14.0F)));
                            builder.append("\n");
                            builder.appendWithSpans(ones, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_555555)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 14.0F)));
                            holder.subtitleView.setText(builder);
                        }
                        else
                        {
                            SpannableBuilder builder = new SpannableBuilder();
                            builder.appendWithSpans(getString(R.string.str_vip_not), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green_4acf65)));
                            holder.subtitleView.setText(builder);
                        }

                        break;

                    case 4:
                        // The invite row colors its title green and has no subtitle.
                        SpannableBuilder builder4 = new SpannableBuilder();

                        builder4.appendWithSpans(getString(R.string.str_invite_friends), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green_4acf65)));
                        holder.titleView.setText(builder4);

                        holder.subtitleView.setText("");
                        break;

                    case 1:
                        {
                            // Same rule as row 0: a positive cardlikes count from a non-null user
                            // is shown, and otherwise the subtitle is empty.
                            User userDraft2 = User.getCurrentUser();

                            holder.titleView.setText(R.string.title_collects);
                            String data2 = "";
                            if (userDraft2 != null && userDraft2.getCardlikes() > 0)
                            {
                                data2 = new StringBuilder("").append(userDraft2.getCardlikes()).toString();
                            }
                            holder.subtitleView.setText(data2);
                        }
                        break;

                    case 6:
                        holder.titleView.setText(R.string.title_upload_services);
                        holder.subtitleView.setText(R.string.sub_title_upload_services);
                        break;

                    case 10:
                        holder.titleView.setText(R.string.title_suggestions);
                        holder.subtitleView.setText("");
                        break;

                    case 11:
                        holder.titleView.setText(R.string.setting_evaluate_me);
                        holder.subtitleView.setText("");
                        break;

                    case 12:
                        holder.titleView.setText(R.string.document_user_agreement);
                        holder.subtitleView.setText("");
                        break;

                    case 15:
                        holder.titleView.setText(R.string.title_close_account);
                        holder.subtitleView.setText("");
                        break;

                    case 16:
                        // The logout title is drawn in red; the logout itself is handled in
                        // onItemClick.
                        SpannableBuilder builder16 = new SpannableBuilder();

                        builder16.appendWithSpans(getString(R.string.title_logout), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_ff4c4c)));
                        holder.titleView.setText(builder16);
                        holder.subtitleView.setText("");
                        break;

                    case 13:
                        holder.titleView.setText(R.string.document_disclaimer);
                        holder.subtitleView.setText("");
                    break;
                }

            }
            else if (type == 0)
            {
                // Divider rows carry no data and are inflated fresh on each call, so convertView
                // is not reused for them.
                convertView = inflater.inflate(R.layout.view_setting_divide, parent, false);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;

            public ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.tv_primary_title);
                subtitleView = (TextView) view.findViewById(R.id.tv_secondary_txt);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The id equals the position (see getItemId). Divider positions and any unlisted row reach
        // default and do nothing. Branches that break fall through to the single startActivity at
        // the end, while the grammar and union_info branches return after starting their own
        // navigation.
        switch ((int) id)
        {
            case 0:
                nextIntent = new Intent(this, UserGrammarActivity.class);
                // Started for a result with request code 0, so onActivityResult can redraw the
                // grammar count when the user comes back.
                startActivityForResult(nextIntent, 0);
                return;

            case 1:
                nextIntent = new Intent(this, ChoicestAlbumActivity.class);         // 精选集
                nextIntent.putExtra("type", 6);
                break;

            case 3:
                nextIntent = new Intent(this, VipActivity.class);       // VIP服务
                break;

            case 4:
                nextIntent = new Intent(this, InviteFriendsActivity.class);     // 邀请好友
                break;

            case 6:
                nextIntent = new Intent(this, DocumentActivity.class);      // 上传服务
                nextIntent.putExtra("type", "upload_services");
                break;

            case 8:
                // Sends the stored user_id and access_token in an asynchronous POST to union_info.
                // The next screen opens only from the callback, so nothing happens until a reply
                // or a failure arrives.
                final FormBody unionListBody = new FormBody.Builder()
                        .add("user_id", AppConfig2.userId)
                        .add("access_token", AppConfig2.accessToken)
                        .build();

                final Request unionListRequest = new Request.Builder()
                        .post(unionListBody)
                        .url(TextHelper.wrap("union_info"))
                        .build();

                final Call unionListCall = OKHttpClientFactory.getAsyncHttpClient().newCall(unionListRequest);
                unionListCall.enqueue(new RequestCallback<String>(new CarrotUnionCallback() {

                    // On a failed request the union screen still opens, with a null content extra.
                    @Override
                    public void onReqFailed(String result) {
                        nextIntent = new Intent(SettingActivity.this, CarrotUnionActivity.class);
                        nextIntent.putExtra("content", (Parcelable) null);
                        startActivity(nextIntent);
                    }

                    @Override
                    public void onReqSuccess(String result) {
                        // Only a non-blank body that parses to a non-null result with code 0 opens
                        // the union screen, passing the parsed data as its content extra. A blank
                        // body, a null parse result or a non-zero code leaves the user on this
                        // screen.
                        if (! AppUtils.isBlank(result))
                        {
                            // The Type given to Gson comes from SettingCarrotUnionTypeToken, built
                            // with this callback instance.
                            JSONResult jsonResult = (JSONResult) new Gson().fromJson(result, new SettingCarrotUnionTypeToken(this).getType());

                            if (jsonResult != null)
                            {
                                if (jsonResult.code  == 0)
                                {
                                    nextIntent = new Intent(SettingActivity.this, CarrotUnionActivity.class);
                                    nextIntent.putExtra("content", (Parcelable) jsonResult.data);
                                    startActivity(nextIntent);
                                }
                            }
                        }
                    }
                }));

                return;

            case 10:
                nextIntent = new Intent(this, FeedbackActivity.class);  //意见反馈
                break;

            case 11:
                nextIntent = new Intent(this, InteractionActivity.class);  //给我评分
                nextIntent.putExtra("type", 2);
                nextIntent.putExtra("step", 3);
                break;

            case 15:
                nextIntent = new Intent(this, CloseAccountActivity.class);  //注销账号
                break;

            case 16:
                // Teardown runs only for a logged-in user. It logs the user object out, blanks the
                // stored id and token, resets the shared AppConfig2 login fields, closes
                // ContactManager, and sends a USER_LOGOUT local broadcast to other listeners.
                if (User.getCurrentUser().logined())
                {
                    User.getCurrentUser().logout();

                    SharedPreferences.Editor prefsEditor = userPrefs.edit();
                    prefsEditor.putString("user_id", "");
                    prefsEditor.putString("access_token", "");
                    prefsEditor.apply();

                    AppConfig2.accessToken = "";
                    AppConfig2.userId = "";
                    AppConfig2.userPhone = "";
                    AppConfig2.userLevel = 0;
                    AppConfig2.loginType = 0;
                    AppConfig2.loginTime = 0L;

                    ContactManager.getInstance().close();

                    nextIntent = new Intent();
                    nextIntent.setAction("com.ralvelin.lanroza.USER_LOGOUT");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(nextIntent);
                }

                // Reached whether or not the user was logged in. This screen finishes, then
                // MainActivity is started with extra f set to 1 by the shared startActivity below;
                // finishing first does not cancel that start.
                finish();

                nextIntent = new Intent(this, MainActivity.class);
                nextIntent.putExtra("f", 1);
                break;

            case 12:
                nextIntent = new Intent(this, DocumentActivity.class);      // 用户协议
                nextIntent.putExtra("type", "user_agreement");
                break;

            case 13:
                nextIntent = new Intent(this, DocumentActivity.class);      // 免责申明
                nextIntent.putExtra("type", "disclaimer");
                break;

            default:
                return;
        }

        startActivity(nextIntent);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so the LocalBroadcastManager no longer
        // holds a reference to this activity.
        super.onDestroy();
        broadcastManager.unregisterReceiver(userReceiver);
    }

    /**
     * The union_info reply handler; SettingCarrotUnionTypeToken names it.
     */
    abstract static class CarrotUnionCallback implements ResultListener<String> {
    }
}

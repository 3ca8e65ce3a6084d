/*
 * Shows the current user's achievements and lets the user claim their rewards. onCreate sets up a
 * ListView with a header and footer and calls loadAchievements, which posts credentials and v=2 to
 * user_achievement and, on code 0, replaces the achievement list and the array of claimable reward
 * ids, then refreshes the adapter. The adapter shows a claim button on each row whose prefix
 * begins one of those ids; a tap posts that prefix to gem_recieve, and on success the list is
 * reloaded and a popup shows the gem count. Messages on the adapter's handler then animate the
 * popup, play a sound, broadcast USER_GET_GEMS and, two seconds later, close it.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.TextHelper;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * Handles only the back button itself; row clicks go to AchievementItemClickListener and claim
 * buttons to the adapter.
 */
public class MyAchievementActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private Button rightButton;
    private TextView titleView;

    private LinearLayout headerView, footerView;

    private ListView achievementList;

    /**
     * Starts as an empty list so getCount and getView have data before the first load; a
     * successful load replaces the reference rather than changing the list.
     */
    List<Achievement> achievements;

    private AchievementAdapter adapter;

    /**
     * Comma-split reward ids from the last successful load; getView compares each row's prefix
     * against them to decide whether its claim button shows.
     */
    private String[] rewardIds;

    private User currentUser;

    /**
     * The load and the claim both overwrite this body and request pair, so it always holds
     * whichever request was built last.
     */
    private RequestBody requestBody;
    private Request request;

    /**
     * Built on the first successful claim and reused after that; rewardLayout, rewardIcon and
     * rewardText are looked up inside its content view at that moment.
     */
    PopupWindow rewardPopup;
    private RelativeLayout rewardLayout;
    private ImageView rewardIcon;
    private TextView rewardText;


    /**
     * Rebuilt each time the reward animation runs; soundPlayer is released before it is replaced,
     * and again on back and on destroy.
     */
    private Animation scaleAnimation;
    private AnimationSet rewardAnimationSet;
    private MediaPlayer soundPlayer;


    public MyAchievementActivity() {

        this.achievements = new ArrayList<>();

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_achievement);

        this.currentUser = User.getCurrentUser();

        this.backButton = this.findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.rightButton = this.findViewById(R.id.right_btn);
        // The right title-bar button has no use on this screen, so it is hidden.
        this.rightButton.setVisibility(View.GONE);

        this.achievementList = this.findViewById(R.id.my_achievement_lst);

        // Inflated with the list as parent but not attached, so it gets list layout params; the
        // title lives in this header and scrolls with the rows.
        this.headerView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.my_achievement_header, achievementList, false);
        this.titleView = this.headerView.findViewById(R.id.title_txt);
        this.titleView.setText(R.string.menu_my_achievement);
        this.titleView.getPaint().setFakeBoldText(true);

        this.footerView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.achievement_footer, achievementList, false);

        this.adapter = new AchievementAdapter(MyAchievementActivity.this);

        // Header and footer are added before setAdapter, which older ListView versions require;
        // the header takes position 0, so positions handed to the item click listener are one
        // higher than indexes into achievements.
        this.achievementList.addHeaderView(this.headerView);
        this.achievementList.addFooterView(this.footerView);
        this.achievementList.setAdapter(this.adapter);
        this.achievementList.setOnItemClickListener(new AchievementItemClickListener(MyAchievementActivity.this));

        this.loadAchievements();


    }

    /**
     * Sends an async request and returns at once; the list and reward ids change only when a code
     * 0 reply arrives.
     */
    private void loadAchievements() {

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", this.currentUser.getUser_id());
        formBuilder.add("access_token", this.currentUser.getAccess_token());
        // The fixed field v=2 goes with every achievement request.
        formBuilder.add("v", "2");

        this.requestBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(TextHelper.wrap("user_achievement"));
        requestBuilder.post(this.requestBody);
        this.request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(this.request);

        // RequestCallback wraps the listener; onReqSuccess receives the reply body as an object
        // that is cast to String here.
        RequestCallback callback = new RequestCallback<>(new AchievementHandler() {

            @Override
            public void onReqSuccess(Object obj) {

                String res = (String) obj;

                if (!AppUtils.isBlank(res)) {

                    // The Type used to parse the reply comes from AchievementListType; the parsed
                    // data is then cast to List<Achievement>.
                    Type type = new AchievementListType(this).getType();

                    try {

                        JSONResult jSONResult = new Gson().fromJson(res, type);

                        // A non-zero code, or a null result, leaves both the previous list and the
                        // previous reward ids as they were.
                        if (jSONResult != null && jSONResult.code == 0) {

                            if (jSONResult.data != null) MyAchievementActivity.this.achievements = (List<Achievement>) jSONResult.data;
                            // No info or no "rewards" in it: nothing to claim.
                            Object rewards = jSONResult.info == null ? null : jSONResult.info.get("rewards");
                            // For example, rewards "a1,b2" gives {"a1", "b2"}; toString is used
                            // because Gson gives the value as a plain Object.
                            MyAchievementActivity.this.rewardIds = rewards == null ? new String[0] : rewards.toString().split(",");

                        }

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }

                    // Runs after any non-blank reply, even when parsing failed, so the list
                    // redraws from whatever data it now holds.
                    MyAchievementActivity.this.adapter.notifyDataSetChanged();

                }

            }

            @Override
            public void onReqFailed(Object obj) {
                String errorMsg = (String) obj;

            }
        });


        call.enqueue(callback);
    }


    /**
     * Releasing the player before finish stops the reward sound as the screen closes.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_btn:

                if (this.soundPlayer != null) {
                    this.soundPlayer.release();
                    this.soundPlayer = null;
                }

                this.finish();

                break;


        }

    }

    /**
     * Removing all pending messages keeps messages 1 and 2 from touching the popup or views after
     * destruction; the popup is closed and the player released before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        this.adapter.handler.removeCallbacksAndMessages(null);
        CommonUtils.dismissPopup(this.rewardPopup);
        if (this.soundPlayer != null) {
            this.soundPlayer.release();
            this.soundPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * The user_achievement listener.
     */
    abstract class AchievementHandler implements ResultListener {
    }

    /**
     * Groups the listeners of the claim button; ResultTask takes the gem_recieve reply.
     */
    static class AchievementCallback {
        abstract static class ResultTask implements ResultListener {
        }
    }

    /**
     * Builds rows from achievements by position, posts claim requests from its claim buttons, and
     * owns the handler that runs the reward animation.
     */
    class AchievementAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;


        /**
         * The no-argument Handler uses the looper of the thread that creates it, here the main
         * thread during onCreate; message 1 shows and animates the reward, and 2 hides it.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    case 1:
                        MyAchievementActivity.this.rewardLayout.setVisibility(View.VISIBLE);

                        // A fade and a scale, each 500 ms, run together in one set on
                        // rewardLayout.
                        MyAchievementActivity.this.rewardAnimationSet = new AnimationSet(true);

                        AlphaAnimation alphaAnimation_P = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation_P.setDuration(500);
                        alphaAnimation_P.setRepeatMode(Animation.REVERSE);
                        MyAchievementActivity.this.rewardAnimationSet.addAnimation(alphaAnimation_P);


                        // Scales from twice size down to normal around the view's centre (pivots
                        // 0.5, 0.5 of itself), so the reward shrinks into place while it fades in.
                        MyAchievementActivity.this.scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        MyAchievementActivity.this.scaleAnimation.setDuration(500);
                        MyAchievementActivity.this.scaleAnimation.setRepeatMode(Animation.REVERSE);
                        MyAchievementActivity.this.scaleAnimation.setStartOffset(0);

                        MyAchievementActivity.this.scaleAnimation.setInterpolator(MyAchievementActivity.this, android.R.anim.decelerate_interpolator);
                        MyAchievementActivity.this.rewardAnimationSet.addAnimation(MyAchievementActivity.this.scaleAnimation);

                        MyAchievementActivity.this.rewardLayout.startAnimation(MyAchievementActivity.this.rewardAnimationSet);

                        // Any earlier player is released first so a second claim does not leave a
                        // player holding its resources; MediaPlayer.create returns null on
                        // failure, hence the check before start.
                        if (MyAchievementActivity.this.soundPlayer != null) {
                            MyAchievementActivity.this.soundPlayer.release();
                        }
                        MyAchievementActivity.this.soundPlayer = MediaPlayer.create(MyAchievementActivity.this, R.raw.level_win);
                        if (MyAchievementActivity.this.soundPlayer != null) {
                            soundPlayer.start();
                        }

                        // A local USER_GET_GEMS broadcast lets other screens react to the reward.
                        Intent intent = new Intent();
                        intent.setAction("com.ralvelin.lanroza.USER_GET_GEMS");
                        LocalBroadcastManager.getInstance(MyAchievementActivity.this).sendBroadcast(intent);

                        // The popup then closes two seconds after the animation starts; from a
                        // successful claim reply that is 500 ms plus 2000 ms, about 2.5 seconds.
                        this.sendEmptyMessageDelayed(2, 2000);

                        break;

                    case 2:
                        MyAchievementActivity.this.rewardLayout.setVisibility(View.GONE);
                        CommonUtils.dismissPopup(MyAchievementActivity.this.rewardPopup);

                        break;
                }

            }
        };


        public AchievementAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Returns 0 when achievements is null so the list can draw without data.
            return MyAchievementActivity.this.achievements == null ? 0 : MyAchievementActivity.this.achievements.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Inflates a row and its ViewHolder only when there is no view to recycle; a recycled
            // view carries its holder in the tag.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.my_achievement_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Achievement achievement = MyAchievementActivity.this.achievements.get(position);

            holder.nameText.setText(achievement.name);
            holder.descText.setText(achievement.desc);
            // Shows progress as count over tasks, for example 3 of 10 tasks gives "3/10".
            holder.progressText.setText(achievement.count + "/" + achievement.tasks);
            holder.rewardGemsText.setText("" + achievement.reward_gems);
            holder.rewardScoreText.setText("" + achievement.reward_score);


            // Star counts 0 to 3 each pick a background image; other values set no image.
            switch (achievement.stars) {
                case 0:
                    holder.starIcon.setImageResource(R.drawable.background_star_0);
                    break;

                case 1:
                    holder.starIcon.setImageResource(R.drawable.background_star_1);
                    break;

                case 2:
                    holder.starIcon.setImageResource(R.drawable.background_star_2);
                    break;

                case 3:
                    holder.starIcon.setImageResource(R.drawable.background_star_3);
                    break;
            }

            // Three stars marks a finished achievement: its progress views are hidden and the done
            // icon shown; otherwise the bar runs from 0 to tasks with count as the current value.
            if (achievement.stars == 3) {
                holder.progressContainer.setVisibility(View.GONE);
                holder.progressRow.setVisibility(View.GONE);

                holder.completedIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressRow.setVisibility(View.VISIBLE);

                holder.completedIcon.setVisibility(View.GONE);

                holder.progressBar.setMax(achievement.tasks);
                holder.progressBar.setProgress(achievement.count);
            }

            if (achievement.stars > 0) {
                holder.starsBadge.setVisibility(View.VISIBLE);
            }
            else {
                holder.starsBadge.setVisibility(View.GONE);
            }




            // i is declared outside the loop so its final value shows whether a match was found;
            // with ids {"a1", "b2"} a prefix "b" matches at i = 1 and the button shows, while a
            // prefix "c" runs i to 2, the length, and hides it.
            int i = 0;


            for (i = 0; i < MyAchievementActivity.this.rewardIds.length; i++) {
                String s = MyAchievementActivity.this.rewardIds[i];
                if (s.startsWith(achievement.prefix)) {
                    holder.claimButton.setVisibility(View.VISIBLE);

                    break;
                }
            }

            // Setting visibility in both cases matters because recycled rows keep the visibility
            // of the row they showed before.
            if (i == MyAchievementActivity.this.rewardIds.length) {
                holder.claimButton.setVisibility(View.GONE);

            }

            // The row's prefix is stored in the button's tag so the shared onClick knows which
            // reward to claim.
            holder.claimButton.setOnClickListener(this);
            holder.claimButton.setTag(achievement.prefix);


            return convertView;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.claim_btn:

                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", MyAchievementActivity.this.currentUser.getUser_id());
                    formBuilder.add("access_token", MyAchievementActivity.this.currentUser.getAccess_token());
                    // The prefix read from the tapped button's tag is the only row-specific field
                    // sent.
                    formBuilder.add("prefix", v.getTag().toString());

                    MyAchievementActivity.this.requestBody = formBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(TextHelper.wrap("gem_recieve"));
                    requestBuilder.post(MyAchievementActivity.this.requestBody);
                    MyAchievementActivity.this.request = requestBuilder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(MyAchievementActivity.this.request);

                    // ResultTask receives the gem_recieve reply as a String.
                    RequestCallback callback = new RequestCallback(new AchievementCallback.ResultTask() {

                        @Override
                        public void onReqSuccess(Object obj) {

                            String res = (String) obj;

                            if (!AppUtils.isBlank(res)) {

                                // The reply is parsed with the Type from MapResultTypeToken,
                                // giving data as a map.
                                Type type = new MapResultTypeToken(this).getType();

                                try {

                                    JSONResult<Map<String, Object>> jSONResult = new Gson().fromJson(res, type);

                                    // A successful claim reloads the list so that row's claim
                                    // button follows the new reward ids.
                                    if (jSONResult != null && jSONResult.code == 0) {
                                        MyAchievementActivity.this.loadAchievements();

                                        if (jSONResult.data != null && jSONResult.data.get("gems") != null) {

                                            String gems = jSONResult.data.get("gems").toString();

                                            // The popup and its views are built only once; later
                                            // claims reuse the same popup and views.
                                            if (MyAchievementActivity.this.rewardPopup == null) {
                                                View popupView = MyAchievementActivity.this.getLayoutInflater().inflate(R.layout.fragment_popup_achievement_reward, null);

                                                MyAchievementActivity.this.rewardPopup = new PopupWindow(popupView);
                                                MyAchievementActivity.this.rewardPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                                                MyAchievementActivity.this.rewardPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                                                // Focusable plus outside-touchable lets taps outside
                                                // close it, and AchievementTouchDismissListener
                                                // handles touches on its content.
                                                MyAchievementActivity.this.rewardPopup.setFocusable(true);

                                                MyAchievementActivity.this.rewardPopup.setOutsideTouchable(true);
                                                popupView.setOnTouchListener(new AchievementTouchDismissListener(MyAchievementActivity.this));

                                                RelativeLayout rl1 = popupView.findViewById(R.id.achievement_reward);
                                                RelativeLayout rl2 = popupView.findViewById(R.id.btn_got);

                                                // The only place these fields are set, so message 1,
                                                // sent below, depends on the popup having been built
                                                // here first.
                                                MyAchievementActivity.this.rewardLayout = popupView.findViewById(R.id.dianping_layout);
                                                MyAchievementActivity.this.rewardIcon = popupView.findViewById(R.id.level_win_bg);
                                                MyAchievementActivity.this.rewardIcon.setImageResource(R.drawable.level_win);
                                                MyAchievementActivity.this.rewardText = popupView.findViewById(R.id.win_huangguan_text);


                                            }

                                            // Anchored to backButton only to get a window token,
                                            // and centred on screen; it is not shown again while
                                            // it is already open.
                                            if (MyAchievementActivity.this.rewardPopup != null && !MyAchievementActivity.this.rewardPopup.isShowing()) {
                                                MyAchievementActivity.this.rewardPopup.showAtLocation(MyAchievementActivity.this.backButton, Gravity.CENTER, 0, 0);
                                            }

                                            // Gson reads numbers inside a Map<String, Object> as
                                            // Double, so "5.0" is parsed as a float and cut to 5
                                            // before it goes into the message.
                                            MyAchievementActivity.this.rewardText.setText("获得" + (int)Float.parseFloat(gems) + "颗宝石");

                                            // The 500 ms delay lets the popup appear before
                                            // message 1 animates its reward layout.
                                            AchievementAdapter.this.handler.sendEmptyMessageDelayed(1, 500);
                                        }

                                    }

                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                        @Override
                        public void onReqFailed(Object obj) {
                            String errorMsg = (String) obj;

                        }
                    });


                    call.enqueue(callback);

                    break;
            }
        }

        /**
         * Holds the child views found once per inflated row so getView does not search the row
         * again.
         */
        protected class ViewHolder {

            private ImageView starIcon, completedIcon;
            private TextView nameText, descText, progressText, rewardScoreText, rewardGemsText, starsBadge;
            private RelativeLayout progressContainer, progressRow;
            private ProgressBar progressBar;
            private TextView claimButton;


            /**
             * Despite its name, the parameter is the inflated row view that the children are
             * looked up in.
             */
            public ViewHolder(View ctx) {

                starIcon = ctx.findViewById(R.id.rank_img);
                nameText = ctx.findViewById(R.id.achievement_txt);
                descText = ctx.findViewById(R.id.achievement_text_des);

                progressContainer = ctx.findViewById(R.id.achievement_progress);
                progressBar = ctx.findViewById(R.id.achievement_progressbar);
                progressText = ctx.findViewById(R.id.achievement_progress_text);

                progressRow = ctx.findViewById(R.id.achievement_layout_reward);

                rewardScoreText = ctx.findViewById(R.id.achievement_reward_score);
                rewardGemsText = ctx.findViewById(R.id.achievement_reward_gem);

                completedIcon = ctx.findViewById(R.id.done_icon);

                claimButton = ctx.findViewById(R.id.claim_btn);
                starsBadge = ctx.findViewById(R.id.achievement_rank_text_baozhi);


            }
        }
    }



}

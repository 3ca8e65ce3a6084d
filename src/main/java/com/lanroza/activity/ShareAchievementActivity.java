/*
 * Shows an achievement card for the current user and shares a snapshot of it. onCreate reads an
 * Achievement from the data extra and fills three text views from its prefix (S, D, W or R) and
 * its count. These are a headline of the nickname plus a prefix label, the count with a unit label
 * in the Impact font, and a prefix-specific footer. Tapping either share layout captures
 * captureView as a bitmap and passes it to AppHelper.runInBackgroundWithBitmap with mode 1 or 0.
 * Tapping the background closes the screen.
 */
package com.lanroza.activity;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Achievement;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.AppHelper;

import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;

public class ShareAchievementActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout backLayout;
    private RelativeLayout firstShareLayout;
    private RelativeLayout secondShareLayout;

    private LinearLayout captureView;
    private TextView headlineView;
    private TextView countView;
    private TextView footerView;

    private Achievement achievement;
    private SpannableBuilder contentBuilder;
    /**
     * Maps each prefix to the unit shown after the count; S and R share the session label.
     */
    private Map<String, String> prefixLabels;
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_achievement);

        // There is no null check here, and every later step dereferences achievement, so callers
        // must pass a non-null data extra.
        achievement = getIntent().getParcelableExtra("data");

        prefixLabels = new HashMap<>();
        prefixLabels.put("S", getString(R.string.str_achievement_session));
        prefixLabels.put("D", getString(R.string.str_day));
        prefixLabels.put("W", getString(R.string.str_week));
        prefixLabels.put("R", getString(R.string.str_achievement_session));

        AppHelper.setStatusBarColor2(this, 0xFF5CBC7D, 0);

        backLayout = (LinearLayout) findViewById(R.id.lin_bg);
        captureView = (LinearLayout) findViewById(R.id.lin_capture_view);

        // pre
        headlineView = (TextView) findViewById(R.id.tv_headline);

        // current
        countView = (TextView) findViewById(R.id.tv_count);

        // suffix
        footerView = (TextView) findViewById(R.id.tv_footer);

        contentBuilder = new SpannableBuilder();
        contentBuilder.append(User.getCurrentUser().getNickname());
        contentBuilder.append("\n");

        // A prefix other than S, D, W or R leaves the headline with only the nickname line, and
        // the footer chain below likewise leaves the footer text unset.
        if (achievement.prefix.equals("S"))
        {
            contentBuilder.append(getString(R.string.str_achievement_s_prefix_label));
        }
        else if (achievement.prefix.equals("D"))
        {
            contentBuilder.append(getString(R.string.str_achievement_d_prefix_label));
        }
        else if (achievement.prefix.equals("W"))
        {
            contentBuilder.append(getString(R.string.str_achievement_w_prefix_label));
        }
        else if (achievement.prefix.equals("R"))
        {
            contentBuilder.append(getString(R.string.str_achievement_r_prefix_label));
        }

        headlineView.setText(contentBuilder);

        // Replaced rather than reused, so the count text starts empty instead of being appended to
        // the headline text.
        contentBuilder = new SpannableBuilder();

        // The count is drawn at 60sp and its unit, preceded by a space, at 26sp. For example,
        // count 7 with prefix D gives 7 followed by the day label.
        contentBuilder.appendWithSpans(new StringBuilder("").append(achievement.count).toString(), new AbsoluteSizeSpan(AppUtils.spToPx(this, 60.0F)));
        contentBuilder.appendWithSpans(new StringBuilder(" ").append(prefixLabels.get(achievement.prefix)).toString(), new AbsoluteSizeSpan(AppUtils.spToPx(this, 26.0F)));

        countView.setText(contentBuilder);

        // Loads Impact.ttf from the app's assets each time the screen is created; the typeface
        // applies to the whole count view.
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "Impact.ttf");
        countView.setTypeface(mTypeface);

        if (achievement.prefix.equals("S"))
        {
            footerView.setText(R.string.str_achievement_s_suffix_label);
        }
        else if (achievement.prefix.equals("D"))
        {
            footerView.setText(R.string.str_achievement_d_suffix_label);
        }
        else if (achievement.prefix.equals("W"))
        {
            footerView.setText(R.string.str_achievement_w_suffix_label);
        }
        else if (achievement.prefix.equals("R"))
        {
            footerView.setText(R.string.str_achievement_r_suffix_label);
        }

        firstShareLayout = (RelativeLayout) findViewById(R.id.fl_wx_friends);
        secondShareLayout = (RelativeLayout) findViewById(R.id.fl_wx_circle);

        secondShareLayout.setOnClickListener(this);
        firstShareLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.fl_wx_circle:
                // Captured on every tap: the share task recycles the bitmap it is given.
                shareBitmap = CommonUtils.captureViewToBitmap(captureView, this);

                AppHelper.runInBackgroundWithBitmap(1, this, shareBitmap);
                break;

            case R.id.fl_wx_friends:
                shareBitmap = CommonUtils.captureViewToBitmap(captureView, this);

                // Same capture as the other share button, but passed with mode 0 instead of 1.
                AppHelper.runInBackgroundWithBitmap(0, this, shareBitmap);
                break;

            case R.id.lin_bg:
                finish();
                break;
        }
    }
}

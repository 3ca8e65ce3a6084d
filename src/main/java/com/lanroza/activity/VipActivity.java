package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.AppHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.zalnera.SpannableBuilder;

/**
 * Shows the current user's VIP state, pricing and benefits. The status lines are rebuilt when a
 * session-restart broadcast reaches the receiver registered in onCreate.
 */
public class VipActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener {

    private WytBroadcastReceiver sessionReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton backButton;
    private TextView titleView;
    private RoundedImageView avatarView;
    private TextView nicknameView;
    private TextView vipStatusView;
    private TextView renewView;
    private TextView agreementView;
    private TextView priceView;
    private TextView benefitsView;
    private User currentUser;
    private SpannableBuilder richText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        AppHelper.setStatusBarColor2(this, 0xFFFFFFFF, 0);

        sessionReceiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app process with exactly this action string reach it.
        intentFilter.addAction("com.ralvelin.lanroza.USER_RESTART_SESSION");
        broadcastManager.registerReceiver(sessionReceiver, intentFilter);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        Button actionButton = findViewById(R.id.action_button);
        titleView = findViewById(R.id.title_view);
        avatarView = findViewById(R.id.avatar_view);
        nicknameView = findViewById(R.id.nickname_view);
        vipStatusView = findViewById(R.id.vip_status_view);
        renewView = findViewById(R.id.renew_view);
        agreementView = findViewById(R.id.agreement_view);
        priceView = findViewById(R.id.price_view);
        benefitsView = findViewById(R.id.benefits_view);

        titleView.setText(R.string.vip_title);

        // All user-specific setup, including the renew click listener, runs only when a user
        // exists. With no user, renewView gets no listener and keeps its layout text.
        currentUser = User.getCurrentUser();
        if (currentUser != null) {
            if (!AppUtils.isBlank(currentUser.getAvatar())) {
                ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatarView);
            }
            if (!AppUtils.isBlank(currentUser.getNickname())) {
                nicknameView.setText(currentUser.getNickname());
                nicknameView.getPaint().setFakeBoldText(true);
            }

            // refreshVipStatus dereferences currentUser without checking it, so it must only be
            // called once a user is known.
            refreshVipStatus();

            renewView.getPaint().setFakeBoldText(true);
            renewView.setOnClickListener(this);
        }

        String s = getString(R.string.vip_agreement);
        richText = new SpannableBuilder();
        richText.appendText(s);
        // The last 6 characters of the agreement string become the clickable link. The string must
        // be at least 6 characters long, and any rewording must keep the link words at its end.
        richText.setSpan(new UserAgreementClickable(this, this, R.color.colorPrimary), s.length() - 6, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(richText);
        // A transparent highlight removes the background flash that LinkMovementMethod draws on a
        // pressed link.
        agreementView.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
        // Without LinkMovementMethod the clickable span never receives taps.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());

        // The price block is a bold 20dp headline in the primary colour over a grey 14dp caption.
        // AbsoluteSizeSpan takes pixels here, hence the dpToPx conversions.
        richText = new SpannableBuilder();
        richText.append(
                getString(R.string.vip_monthly_price), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 20)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_monthly_price_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 14)));
        priceView.setText(richText);

        // Each benefit is a bold 16dp heading, a newline, a grey 12dp caption, then a blank line.
        // New entries should follow the same pattern so the spacing stays even.
        richText = new SpannableBuilder();
        richText.append(
                getString(R.string.vip_price_special_hotline), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_special_hotline_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        richText.append(
                getString(R.string.vip_price_special_word_collection), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_special_word_collection_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        richText.append(
                getString(R.string.vip_price_special_market), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_special_market_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        richText.append(
                getString(R.string.vip_price_is_message), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_is_message_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        richText.append(
                getString(R.string.vip_price_special_voice_changer), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_special_voice_changer_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        richText.append(
                getString(R.string.vip_price_pick_up), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_pick_up_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        richText.append(
                getString(R.string.vip_price_privacy), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 16)), new StyleSpan(Typeface.BOLD)
        );
        richText.appendText("\n");
        richText.append(getString(R.string.vip_price_privacy_caption), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray39)), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 12)));
        richText.appendText("\n\n");

        benefitsView.setText(richText);

    }

    /**
     * Status rules: VIP with an expiry shows the end date and a 24dp icon. VIP without an expiry
     * leaves the status and icon untouched. Non-VIP with a real expiry shows the expired date.
     * Non-VIP with a blank or zero date shows the non-member and join texts.
     */
    private void refreshVipStatus() {
        String expires_in = "";
        if (!AppUtils.isBlank(currentUser.getExpires_in())) {
            expires_in = currentUser.getExpires_in();
        }
        String s = "";
        if (currentUser.getIs_vip() > 0) {
            if (!AppUtils.isBlank(expires_in)) {
                s = "VIP有效期到" + AppUtils.formatDashedDate(expires_in);
                // setCompoundDrawables draws a drawable at the bounds it already has, so without
                // setBounds the icon would have no size.
                Drawable drawable = getResources().getDrawable(R.drawable.icon_vip);
                drawable.setBounds(0, 0, AppUtils.dpToPx(this, 24), AppUtils.dpToPx(this, 24));
                nicknameView.setCompoundDrawables(drawable, null, null, null);
                nicknameView.setCompoundDrawablePadding(AppUtils.dpToPx(this, 4));
                vipStatusView.setText(s);
            }
        } else {
            // "0000-00-00" is handled like a blank expiry, meaning the user has never held VIP.
            if (!AppUtils.isBlank(expires_in) && !expires_in.equals("0000-00-00")) {
                s = "VIP已于" + AppUtils.formatDashedDate(expires_in) + "过期";
                vipStatusView.setText(s);
            } else {
                vipStatusView.setText(R.string.vip_status_non_member);
                renewView.setText(R.string.vip_click_to_join);
                // Returning here keeps the join label. Every other path falls through to the renew
                // label.
                return;
            }
        }
        renewView.setText(R.string.renew_vip);
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        // Intents without an action are ignored. Only the status views are redrawn, from the User
        // held since onCreate.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("com.ralvelin.lanroza.USER_RESTART_SESSION")) {
            refreshVipStatus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.renew_view:
                // Joining and renewing both open payment at step 1 with pay type and action "vip",
                // because both labels live on renewView.
                Intent intent = new Intent(this, PayActivity.class);
                intent.putExtra("pay_step", 1);
                intent.putExtra("pay_type", "vip");
                intent.putExtra("pay_action", "vip");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(sessionReceiver);
    }
}

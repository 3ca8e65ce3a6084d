/*
 * Shows a thank-you screen with the current user's avatar and a tip chosen by the thank_type
 * extra, and closes when the close button is tapped. Type 1 shows the normal-user tip and saves
 * the user's level to the "user_info" preferences. Type 2 picks one of two VIP tips from the
 * is_vip and expires_in extras read in onCreate. Any other type leaves the avatar and text as the
 * layout defines them.
 */
package com.lanroza.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * <p>感谢页面</p>
 */
public class ThankYouActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView avatarView;
    private TextView levelText;
    private ImageButton closeButton;
    private User user;
    private int thankType;
    private int isVip; // 是否是VIP
    /**
     * Starts empty but becomes null when the extra is absent; case 2 turns null back into empty
     * before comparing.
     */
    private String expiredIn = ""; // 有效期

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_button_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);

        // A missing thank_type is treated as type 2. Only type 2 reads is_vip and expires_in.
        thankType = getIntent().getIntExtra("thank_type", 2);
        if (thankType == 2) {
            isVip = getIntent().getIntExtra("is_vip", 0);
            expiredIn = getIntent().getStringExtra("expires_in");
        }

        avatarView = (ImageView) findViewById(R.id.poto_user_avatar);
        levelText = (TextView) findViewById(R.id.text_user_level);
        TextView intactView = (TextView) findViewById(R.id.text_tips_intact);
        closeButton = (ImageButton) findViewById(R.id.img_button_close);
        closeButton.setOnClickListener(this);

        user = User.getCurrentUser();

        switch (thankType) {
            case 1: {
                // A blank avatar falls back to a bundled icon; otherwise the image loads with
                // display options built from 110.
                if (!AppUtils.isBlank(user.getAvatar())) {
                    ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, AppUtils.buildDisplayOptions(110));
                } else {
                    avatarView.setImageResource(R.drawable.social_person_normal);
                }
                levelText.setText(R.string.user_normal_tips);

                // Stores the current level under "level". apply() commits to memory at once and
                // writes to disk in the background.
                SharedPreferences pref = getSharedPreferences("user_info", MODE_APPEND);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("level", user.getLevel());
                editor.apply();
                break;
            }
            case 2: {
                if (!AppUtils.isBlank(user.getAvatar())) {
                    ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, AppUtils.buildDisplayOptions(110));
                } else {
                    avatarView.setImageResource(R.drawable.social_person_normal);
                }
                if (null == expiredIn) expiredIn = "";
                // The VIP text shows when is_vip is 1 or when expires_in is a non-blank value
                // other than the zero date "0000-00-00". Any other case gets the alternative tip.
                if (isVip == 1 || (!AppUtils.isBlank(expiredIn) && !expiredIn.equals("0000-00-00"))) {
                    levelText.setText(R.string.user_open_vip_tips);
                } else {
                    levelText.setText(R.string.user_caldt_vip_tips);
                }
                break;
            }
        }

    }
}

/*
 * Shows an invite screen with a back button, two share buttons and a copy-link button, all handled
 * by one click listener. Each action except back first checks the user fetched in onCreate and
 * sends a logged-out user to LoginActivity. The share buttons pass index 0 or 1 to
 * AppHelper.runInBackgroundWithIndex. Copy-link puts a link built from the user id on the
 * clipboard.
 */
package com.lanroza.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.AppHelper;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

public class InviteFriendsActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton closeButton;
    private TextView headerText;
    private TextView highlightText;
    private TextView shareWeChatButton;
    private TextView shareMomentsButton;
    private TextView copyLinkButton;
    /**
     * Fetched once in onCreate; every login check in onClick reads this same object.
     */
    private User currentUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        closeButton = (ImageButton) this.findViewById(R.id.btn_back);
        closeButton.setOnClickListener(this);

        headerText = (TextView) this.findViewById(R.id.header_text);
        headerText.setText(R.string.wyt_invite);
        headerText.getPaint().setFakeBoldText(true);

        highlightText = (TextView) this.findViewById(R.id.highlight_text);
        highlightText.getPaint().setFakeBoldText(true);
        shareWeChatButton = (TextView) this.findViewById(R.id.tv_share_wechat);
        shareWeChatButton.setOnClickListener(this);
        shareMomentsButton = (TextView) this.findViewById(R.id.tv_share_moments);
        shareMomentsButton.setOnClickListener(this);
        copyLinkButton = (TextView) this.findViewById(R.id.tv_copy_link);
        copyLinkButton.setOnClickListener(this);

        currentUser = User.getCurrentUser();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // All clickable views share this listener and are told apart by their id.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_share_wechat:
                if(!currentUser.logined()) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    AppHelper.runInBackgroundWithIndex(InviteFriendsActivity.this, 0);
                }
                break;
            case R.id.tv_share_moments:
                if(!currentUser.logined()) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    AppHelper.runInBackgroundWithIndex(InviteFriendsActivity.this, 1);
                }
                break;
            case R.id.tv_copy_link:
                // Copying also needs a non-blank AppConfig2.userId, because the link is built from
                // it.
                if(!currentUser.logined() || AppUtils.isBlank(AppConfig2.userId)) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // TextHelper.concat joins the user id with the MD5 hex digest of the id
                    // followed by AppConfig2.SIGN_SALT.
                    String sparkyUrl = TextHelper.concat(AppConfig2.userId, CommonUtils.md5Hex(AppConfig2.userId + AppConfig2.SIGN_SALT));
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("label", sparkyUrl);
                    clipboardManager.setPrimaryClip(clipData);
                    // Confirms the copy with a notice that uses the color_cccccc colour.
                    CommonUtils.showSneaker(this, "已拷贝链接！", R.color.color_cccccc);
                }
                break;
            default:
                break;
        }
    }
}

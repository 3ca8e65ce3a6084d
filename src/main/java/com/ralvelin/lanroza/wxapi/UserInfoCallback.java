/*
 * Handles the WeChat userinfo reply that follows a successful app login. When no errcode comes
 * back, the nickname and avatar URL are passed to MainActivity.instance.updateProfile. The
 * activity is closed on every outcome, and only a failed request shows the network error toast,
 * using the long duration.
 */
package com.ralvelin.lanroza.wxapi;

import android.widget.Toast;

import com.lanroza.activity.MainActivity;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.WechatUser;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;

import cn.zalnera.AppUtils;

import java.lang.reflect.Type;

class UserInfoCallback implements ResultListener {
    final WXEntryActivity activity;

    UserInfoCallback(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object object) {
        String response = (String) object;
        if (!AppUtils.isBlank(response)){
            Type type = new UserInfoUserToken().getType();
            WechatUser wechatUser = new Gson().fromJson(response, type);

            if (wechatUser.errcode == null) {
                String nickname = wechatUser.nickname;
                String headimgurl = wechatUser.headimgurl;

                // MainActivity.instance must be non-null at this point; the nickname and avatar
                // are not written to User here.
                MainActivity.instance.updateProfile(nickname, headimgurl);
            }
        }
        activity.finish();
    }

    @Override
    public void onReqFailed(Object object) {
        String response = (String) object;
        activity.finish();
        Toast.makeText(activity, activity.getString(R.string.wx_network_error),
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Handles the refresh_token reply. When the parsed WechatUser has no errcode, the new openid,
 * refresh token and access token are copied onto the activity and the app login is retried through
 * loginWithUnionId. A blank reply, an errcode or a failed request closes the activity without a
 * toast.
 */
package com.ralvelin.lanroza.wxapi;

import com.ralvelin.lanroza.model.WechatUser;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;

import cn.zalnera.AppUtils;

import java.lang.reflect.Type;

class RefreshTokenCallback implements ResultListener {
    final AuthCheckCallback owner;

    RefreshTokenCallback(AuthCheckCallback authCheckCallback) {
        owner = authCheckCallback;
    }

    @Override
    public void onReqSuccess(Object object) {
        String response = (String) object;
        if (!AppUtils.isBlank(response)) {
            Type type = new RefreshUserToken().getType();
            WechatUser wechatUserRefresh = new Gson().fromJson(response, type);
            // unionId is not updated here, so the login keeps the one from the first token
            // exchange.
            if (wechatUserRefresh.errcode == null) {
                owner.activity.openId = wechatUserRefresh.openid;
                owner.activity.refreshToken = wechatUserRefresh.refresh_token;
                owner.activity.accessToken = wechatUserRefresh.access_token;

                owner.activity.loginWithUnionId();
                return;
            }
        }
        owner.activity.finish();
    }

    @Override
    public void onReqFailed(Object object) {
        String response = (String) object;
        owner.activity.finish();
    }
}

/*
 * Handles the reply to the access-token validity check. A WechatUser whose errcode is "0" goes
 * straight on to the app login through the activity's loginWithUnionId. Any other errcode,
 * including a missing one, starts a refresh_token request, and RefreshTokenCallback handles its
 * reply. A blank reply or a failed request closes the activity and shows the network error toast.
 */
package com.ralvelin.lanroza.wxapi;

import android.widget.Toast;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.WechatUser;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import okhttp3.Call;
import okhttp3.Request;

import java.lang.reflect.Type;

class AuthCheckCallback implements ResultListener {

    /**
     * Owning activity, which holds the tokens read here; RefreshTokenCallback reaches the activity
     * through this field.
     */
    final WXEntryActivity activity;

    AuthCheckCallback(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String response = (String) obj;
        if (!AppUtils.isBlank(response)) {
            Type type = new AuthCheckUserToken().getType();
            WechatUser wechatUser = new Gson().fromJson(response, type);
            if ("0".equals(wechatUser.errcode)){
                //授权成功
                activity.loginWithUnionId();
            }else {
                // The refresh uses the refresh token stored on the activity by the first code
                // exchange.
                String refreshUrl = AppConfig2.wxApiUrl + "oauth2/refresh_token?"
                        + "appid=" + "YOUR_WECHAT_APP_ID" + "&grant_type=" + "refresh_token"
                        + "&refresh_token=" + activity.refreshToken;

                Request.Builder builder = new Request.Builder();
                builder.url(refreshUrl);
                builder.get();
                // Stored on the activity, replacing the previous step's request, so the shared
                // field holds the most recent call of the login chain.
                activity.request = builder.build();

                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(activity.request);
                call.enqueue(new RequestCallback(new RefreshTokenCallback(this)));
            }
        } else {
            onReqFailed(obj);
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String response = (String) obj;
        activity.finish();
        Toast.makeText(activity, activity.getString(R.string.wx_network_error),
                Toast.LENGTH_SHORT).show();
    }
}

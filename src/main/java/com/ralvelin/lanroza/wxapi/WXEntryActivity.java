/*
 * Receives WeChat SDK callbacks for login and sharing, and drives the login chain. Share results
 * become local broadcasts. A successful auth response starts a series of OkHttp calls: the code is
 * exchanged for tokens, the access token is checked by AuthCheckCallback (with
 * RefreshTokenCallback if the check fails), loginWithUnionId posts the app's user_login, and
 * UserInfoCallback may then fetch the WeChat profile. The callbacks read and write this activity's
 * package-private token fields. Each terminal branch of the chain calls finish, so the activity
 * stays open while requests are pending.
 */
package com.ralvelin.lanroza.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.MainActivity;
import com.lanroza.activity.WytApplication;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.ralvelin.lanroza.model.WechatUser;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * @description: 微信授权
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private RequestBody formBody;
    /**
     * Most recent request of the login chain; every step, including those in the callback classes,
     * overwrites it before enqueueing.
     */
    Request request;
    /**
     * openId, refreshToken and accessToken are package-private so the callback classes can read
     * them and RefreshTokenCallback can replace them after a refresh.
     */
    String openId;
    String refreshToken;
    String accessToken;
    /**
     * Set only by the first code exchange and posted as unionid by loginWithUnionId.
     */
    private String unionId;
    /**
     * Intent reused for the share-result broadcasts sent from onResp.
     */
    private Intent shareIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the launching intent to the shared SDK instance from WytApplication, which calls
        // back onReq or onResp on this activity.
        WytApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when the existing instance is
        // reused.
        setIntent(intent);
        WytApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

        // Requests coming from WeChat are accepted but not acted on; every case just breaks.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {

        new StringBuilder("onResp: ").append(resp.errCode).toString();

        // Dispatch is on the result code first, then on the response type. COMMAND_SENDAUTH
        // responses are login results and are reported with toasts; any other type is treated as a
        // share and reported by a local broadcast.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    Toast.makeText(this,getString(R.string.wx_auth_failed),Toast.LENGTH_SHORT).show();
                } else {
                    shareIntent = new Intent();
                    shareIntent.setAction("com.ralvelin.lanroza.SHAER_FAILED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(shareIntent);
                    finish();
                }
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    //授权过程中用户取消时执行的逻辑
                    Toast.makeText(this,getString(R.string.wx_auth_cancel),Toast.LENGTH_SHORT).show();
                } else {
                    shareIntent = new Intent();
                    shareIntent.setAction("com.ralvelin.lanroza.SHAER_CANCEL");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(shareIntent);
                    finish();
                }
                break;

            case BaseResp.ErrCode.ERR_OK:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    // The one-time code from the auth response is traded for access, refresh and
                    // union ids through the authorization_code grant.
                    String authCode = (((SendAuth.Resp) resp).code);
                    String url = AppConfig2.wxApiUrl + "oauth2/access_token?"
                            + "appid=" + "YOUR_WECHAT_APP_ID" + "&secret="
                            + "YOUR_WECHAT_APP_SECRET" + "&code=" + authCode
                            + "&grant_type=" + "authorization_code";

                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.get();
                    request = builder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    // The anonymous listener handles the exchange reply; RequestCallback wraps it
                    // so OkHttp's enqueue can call it.
                    call.enqueue(new RequestCallback(new ResultListener() {
                        @Override
                        public void onReqSuccess(Object o) {
                            String response = (String) o;
                            if (!AppUtils.isBlank(response)) {
                                Type type = new WechatUserTokenType().getType();
                                WechatUser wechatUser = new Gson().fromJson(response, type);

                                // For this endpoint a missing errcode marks success, whereas the
                                // auth check in AuthCheckCallback waits for errcode "0".
                                if (wechatUser.errcode == null) {
                                    accessToken = wechatUser.access_token;
                                    openId = wechatUser.openid;
                                    refreshToken = wechatUser.refresh_token;
                                    unionId = wechatUser.unionid;
                                    //检测授权凭证是否有效
                                    StringBuilder authCheckStringBuilder = new StringBuilder();
                                    // Checks that the new access token is valid for this openid.
                                    // AuthCheckCallback handles the reply and either logs in or
                                    // refreshes.
                                    String authCheckUrl =
                                            authCheckStringBuilder.append(AppConfig2.wxApiUrl).append("auth?").append("access_token=")
                                                    .append(wechatUser.access_token)
                                                    .append("&openid=")
                                                    .append(openId).toString();

                                    Request.Builder builder = new Request.Builder();
                                    builder.url(authCheckUrl);
                                    builder.get();
                                    request = builder.build();

                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                    call.enqueue(new RequestCallback(new AuthCheckCallback(WXEntryActivity.this)));
                                    // Returning skips the finish below, so the activity stays open
                                    // until a later step in the chain closes it.
                                    return;
                                }
                            }
                            // A blank reply or an errcode from the token exchange ends the flow
                            // with no toast.
                            WXEntryActivity.this.finish();
                        }

                        @Override
                        public void onReqFailed(Object o) {
                            String response = (String) o;
                            WXEntryActivity.this.finish();
                            Toast.makeText(WXEntryActivity.this, WXEntryActivity.this.getString(R.string.wx_network_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }));
                    // the activity stays open until the login requests have finished
                    return;
                } else {
                    // A successful share only broadcasts SHAER_SUCCESS and then reaches the final
                    // finish.
                    shareIntent = new Intent();
                    shareIntent.setAction("com.ralvelin.lanroza.SHAER_SUCCESS");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(shareIntent);
                }
                break;
            default:
                // Any other result code counts as an auth error for login and as a cancel for
                // sharing, reusing the SHAER_CANCEL action.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    Toast.makeText(this,getString(R.string.wx_auth_error),Toast.LENGTH_SHORT).show();
                } else {
                    shareIntent = new Intent();
                    shareIntent.setAction("com.ralvelin.lanroza.SHAER_CANCEL");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(shareIntent);
                }
                break;
        }
        // Reached by every path except the successful auth, which returned early.
        finish();
    }

    /**
     * Posts openid, unionid and t=wx as a form to the user_login URL built by TextHelper.wrap.
     * AuthCheckCallback calls it after a passing check, and RefreshTokenCallback calls it after a
     * refresh. It reads openId and unionId stored by the earlier steps.
     */
    final void loginWithUnionId() {
        //执行微信快捷登录
        final FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("openid", openId);

        formBuilder.add("unionid", unionId);
        formBuilder.add("t", "wx");
        formBody = formBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url(TextHelper.wrap("user_login"));
        builder.post(formBody);
        request = builder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new RequestCallback(new ResultListener() {
            @Override
            public void onReqSuccess(Object object) {
                String response = (String) object;
                if (!AppUtils.isBlank(response)){
                    try {
                        Type type = new LoginResultToken().getType();
                        JSONResult<Map<String, Object>> result = new Gson().fromJson(response, type);
                        // A null parse result or any code other than 0 counts as a failed login.
                        if (result == null || result.code != 0) {
                            //登录失败
                            Toast.makeText(WXEntryActivity.this, R.string.wx_auth_error, Toast.LENGTH_SHORT).show();
                            WXEntryActivity.this.finish();
                            return;
                        }
                        //执行登录成功代码
                        User.getCurrentUser().fillWithMap(result.data);
                        String nickname = User.getCurrentUser().getNickname();
                        // Because && binds tighter than ||, the profile fetch is skipped when the
                        // user already has a non-blank nickname, or when either WeChat token is
                        // blank. For example, a login returning nickname "abc" goes straight to
                        // updateProfile(null, null) and closes.
                        if (nickname != null && !AppUtils.isBlank(nickname)
                                || AppUtils.isBlank(accessToken)
                                || AppUtils.isBlank(openId)){
                            MainActivity.instance.updateProfile(null, null);
                            WXEntryActivity.this.finish();
                            return;
                        }
                        //获取微信用户基本信息
                        String userInfoUrl = AppConfig2.wxApiUrl + "userinfo?access_token="
                                + accessToken + "&openid=" +  openId;

                        Request.Builder builder = new Request.Builder();
                        builder.url(userInfoUrl);
                        builder.get();
                        request = builder.build();

                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        call.enqueue(new RequestCallback(new UserInfoCallback(WXEntryActivity.this)));
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Toast.makeText(WXEntryActivity.this, R.string.wx_auth_error, Toast.LENGTH_SHORT).show();
                        WXEntryActivity.this.finish();
                    }
                } else {
                    Toast.makeText(WXEntryActivity.this, R.string.wx_auth_error, Toast.LENGTH_SHORT).show();
                    WXEntryActivity.this.finish();
                }
            }

            @Override
            public void onReqFailed(Object object) {
                String response = (String) object;
                // A failed login request closes the activity without a toast.
                WXEntryActivity.this.finish();
            }
        }));
    }
}

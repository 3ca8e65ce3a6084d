/*
 * Receives WeChat Pay results and turns them into local broadcasts. It builds its own IWXAPI from
 * the app id instead of using the shared instance in WytApplication. On success it reads the
 * pending purchase kind from User.getCurrentUser().getUser_action() to choose which broadcast to
 * send. After a pay response is handled, the stored action is reset to 0, and onResp finishes the
 * activity on every path.
 */
package com.ralvelin.lanroza.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.model.User;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * @description:微信支付操作
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        new StringBuilder("onPayFinish, errCode = ").append(baseResp.errCode)
                .append(baseResp.errStr).append(User.getCurrentUser().getUser_action()).toString();

        // Responses of any other type skip the broadcast and the reset, and only finish the
        // activity.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent;
            // Only codes 0, -1 and -2 are handled; any other code sends nothing but still resets
            // the action.
            switch (baseResp.errCode){
                case 0://支付成功
                    intent = new Intent();
                    // Both VIP actions carry the user's current is_vip and expires_in as extras,
                    // read from User at this moment.
                    if (User.getCurrentUser().getUser_action() == AppConfig2.ACTION_VIP_COURSE) {
                        intent.setAction("com.ralvelin.lanroza.USER_VIP_COURSE_UPDATE");
                        intent.putExtra("is_vip", User.getCurrentUser().getIs_vip());
                        intent.putExtra("expires_in", User.getCurrentUser().getExpires_in());
                    }else if (User.getCurrentUser().getUser_action() == AppConfig2.ACTION_VIP) {
                        intent.setAction("com.ralvelin.lanroza.USER_VIP_UPDATE");
                        intent.putExtra("is_vip", User.getCurrentUser().getIs_vip());
                        intent.putExtra("expires_in", User.getCurrentUser().getExpires_in());
                    } else if (User.getCurrentUser().getUser_action() == AppConfig2.ACTION_GEMS) {
                        intent.setAction("com.ralvelin.lanroza.USER_BUY_GEMS");
                    } else if (User.getCurrentUser().getUser_action() == AppConfig2.ACTION_COURSE) {
                        intent.setAction("com.ralvelin.lanroza.USER_BUY_COURSE");
                    } else if (User.getCurrentUser().getUser_action() == 5) {
                        intent.setAction("com.ralvelin.lanroza.USER_BUY_TEACHER");
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case -1://支付失败
                    // A payment error shows a toast only; no broadcast is sent.
                    AppUtils.showToast(this,"支付发生错误！", Toast.LENGTH_SHORT);
                    break;
                case -2://用户取消支付
                    intent = new Intent();
                    intent.setAction("com.ralvelin.lanroza.USER_PAY_CANCEL");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
            }
            // Resetting to 0 clears the pending purchase kind, so a later result reads 0 unless a
            // new purchase sets the action again.
            User.getCurrentUser().setUser_action(0);
        }
        finish();
    }
}

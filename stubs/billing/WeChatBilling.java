// Stands in for the WeChat app and its pay service: every PayReq is answered cancelled (errCode -2); only a test's payNextRequest() makes the next one paid, after notifying the backend (pay_notify).
package billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import cn.zalnera.AppConfig2;
import localserver.PayApi;
import localserver.Reply;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class WeChatBilling implements InvocationHandler {
    private static boolean payNext;
    private final Context context;
    private final IWXAPI api;

    private WeChatBilling(Context context, IWXAPI api) {
        this.context = context;
        this.api = api;
    }

    /** The SDK's API, whose pay requests are answered here while no WeChat app is installed. */
    public static IWXAPI wrap(Context context, IWXAPI api) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class }, new WeChatBilling(context, api));
    }

    /** For tests only: the user pays the next pay request. */
    public static void payNextRequest() {
        payNext = true;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The SDK's sendReq is replaced only for pay requests, and only while no WeChat app is
        // installed; otherwise the call goes to the real API and no pay screen or payment ever
        // happens here.
        if (method.getName().equals("sendReq") && args[0] instanceof PayReq && !api.isWXAppInstalled()) {
            final PayReq req = (PayReq) args[0];
            final boolean pay = payNext;
            payNext = false;
            new Thread(() -> answer(req, pay)).start();
            return true;
        }
        try {
            return method.invoke(api, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void answer(PayReq req, boolean pay) {
        final PayResp resp = new PayResp();
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        // Unlike a real payment, where the user decides, this is cancel unless a test called
        // payNextRequest; a paid request whose notify the backend rejected gives ERR_COMM.
        resp.errCode = !pay ? BaseResp.ErrCode.ERR_USER_CANCEL : notifyPaid(req.prepayId) ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
        new Handler(Looper.getMainLooper()).post(() -> {
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            MMessageActV2.Args result = new MMessageActV2.Args();
            result.targetPkgName = context.getPackageName();
            result.targetClassName = context.getPackageName() + ".wxapi.WXPayEntryActivity";
            result.content = "weixin://sendresp?appid=" + req.appId;
            result.bundle = bundle;
            MMessageActV2.send(context, result);
        });
    }

    /** The pay service's notification to the backend; true when the backend recorded the order. */
    private static boolean notifyPaid(String prepayId) {
        Map<String, Object> paid = Reply.map("prepayid", prepayId, "result_code", "SUCCESS");
        try {
            FormBody.Builder form = new FormBody.Builder().add("sign", PayApi.sign(paid));
            for (Map.Entry<String, Object> e : paid.entrySet()) form.add(e.getKey(), String.valueOf(e.getValue()));
            Request request = new Request.Builder().url(AppConfig2.serverUrl + "pay_notify").post(form.build()).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return new JsonParser().parse(response.body().string()).getAsJsonObject().get("code").getAsInt() == 0;
            }
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Shares the current user's invite page to WeChat as a link card. run builds a webpage object,
 * sets the title and description from string resources and attaches a 100 by 100 PNG thumbnail of
 * the app logo. It sends the request through the shared wxApi with a "webpage" transaction id. Any
 * exception is printed and nothing is sent.
 */
package com.lanroza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.WytApplication;
import com.ralvelin.lanroza.model.User;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

final class ShareWebpageTask implements Runnable {
    final Context context;
    final int scene;

    ShareWebpageTask(Context context, int scene) {
        this.context = context;
        this.scene = scene;
    }

    @Override
    public void run() {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            // The URL is the user's invite page (TextHelper.concat): the user id and the MD5 hex of
            // the id concatenated with SIGN_SALT. If reading the current user throws, the catch
            // below drops the share.
            webpage.webpageUrl = TextHelper.concat(User.getCurrentUser().getUser_id(),
                    CommonUtils.md5Hex(User.getCurrentUser().getUser_id()+ AppConfig2.SIGN_SALT));
            msg.title = context.getString(R.string.share_default_title);
            msg.description = context.getString(R.string.share_default_text);

            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo_app);
            // The logo is decoded at full size only to make the square thumbnail, then recycled so
            // just the small copy is kept until it is encoded.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
            bmp.recycle();
            msg.thumbData = AppUtils.bitmapToPngBytes(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = AppHelper.buildTransactionId("webpage");
            req.message = msg;
            // Scene 0 targets a chat session; any other integer targets the timeline.
            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            WytApplication.wxApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

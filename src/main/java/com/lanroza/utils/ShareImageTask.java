/*
 * Shares the fixed welcome_bg drawable to WeChat as an image message. run decodes it, attaches a
 * 100 by 178 PNG thumbnail, tags the request with an "img" transaction id and sends it through the
 * shared wxApi, printing and dropping any exception.
 */
package com.lanroza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.WytApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

final class ShareImageTask implements Runnable {
    final Context context;
    final int scene;

    ShareImageTask(Context context, int scene) {
        this.context = context;
        this.scene = scene;
    }

    @Override
    public void run() {
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.welcome_bg);
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 178, true);
            // This bitmap was decoded in this method, so no caller holds it when it is recycled;
            // only the scaled thumbnail is encoded afterwards.
            bmp.recycle();
            msg.thumbData = AppUtils.bitmapToPngBytes(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = AppHelper.buildTransactionId("img");
            req.message = msg;
            // As in the other share tasks, scene 0 selects a chat session and any other value
            // selects the timeline.
            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            WytApplication.wxApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

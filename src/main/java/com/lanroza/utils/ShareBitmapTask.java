/*
 * Shares an image to WeChat as a Runnable. It takes the given bitmap, or the welcome_bg drawable
 * when that is null, and wraps it as an image message with a 144 by 192 PNG thumbnail. It then
 * sends the message through the application's shared wxApi; any exception is printed and the share
 * is dropped.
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

final class ShareBitmapTask implements Runnable {
    final Bitmap bitmap;
    final Context context;
    final int scene;

    ShareBitmapTask(Bitmap bitmap, Context context, int scene) {
        this.bitmap = bitmap;
        this.context = context;
        this.scene = scene;
    }

    @Override
    public void run() {
        try {
            Bitmap bmp = this.bitmap;
            if(bmp == null){
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.welcome_bg);
            }
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 144, 192, true);
            // The source bitmap is recycled once the thumbnail exists, so the caller must not use
            // a bitmap passed to the constructor afterwards.
            bmp.recycle();
            msg.thumbData = AppUtils.bitmapToPngBytes(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = AppHelper.buildTransactionId("img");
            req.message = msg;
            // Scene 0 sends to a chat session; every other value posts to the timeline.
            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            WytApplication.wxApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

// Stand-in for Baidu push's PushManager: registering with the push service does nothing here.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}

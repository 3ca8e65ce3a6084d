// Stand-in for the com.shadow.lib SDK's Shadow: its web-view/banner call shows nothing here.
package com.shadow.lib;

import android.app.Activity;

public class Shadow {
    private static final Shadow INSTANCE = new Shadow();

    public static Shadow sharedInstance() {
        return INSTANCE;
    }

    public void showWebViewAndBanner(Activity activity) {
    }
}

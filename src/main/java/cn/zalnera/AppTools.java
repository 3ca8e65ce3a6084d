package cn.zalnera;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * A tip banner in a colour value, and file deletion by path.
 */
public class AppTools {

    /**
     * Shows text on a banner of the given colour (a colour value, not a resource) at the top of
     * the activity for 3 s; a tap hides it sooner.
     */
    public static void showTip(Activity activity, String text, int color) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        final TextView tip = new TextView(activity);
        tip.setText(text);
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(color);
        tip.setPadding(pad, pad, pad, pad);
        tip.setGravity(Gravity.CENTER_VERTICAL);
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                content.removeView(tip);
            }
        };
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide.run();
            }
        });
        content.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        tip.postDelayed(hide, 3000);
    }

    /** Deletes the file at path; false when there was none or it could not be deleted. */
    public static boolean deleteFile(String path) {
        return path != null && CommonUtils.deleteFile(new File(path));
    }
}

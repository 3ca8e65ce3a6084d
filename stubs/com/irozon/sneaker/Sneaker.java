// Stand-in for irozon's Sneaker: a coloured banner (icon, title, message) at the top of an activity, hidden after 3 s.
package com.irozon.sneaker;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Sneaker implements View.OnClickListener {
    private long duration = 3000;

    private final Activity activity;
    private String title = "";
    private int titleColor = android.R.color.white;
    private String message = "";
    private int messageColor = android.R.color.white;
    private int icon;
    private int iconTint = android.R.color.white;
    private boolean autoHide = true;
    private LinearLayout layout;

    private Sneaker(Activity activity) {
        this.activity = activity;
    }

    public static Sneaker with(Activity activity) {
        return new Sneaker(activity);
    }

    public Sneaker setTitle(String title, int colorRes) {
        this.title = title;
        this.titleColor = colorRes;
        return this;
    }

    public Sneaker setMessage(String message) {
        this.message = message;
        return this;
    }

    public Sneaker setMessage(String message, int colorRes) {
        this.message = message;
        this.messageColor = colorRes;
        return this;
    }

    /** iconTint is a colour resource; isCircular is not drawn. */
    public Sneaker setIcon(int icon, int iconTint, boolean isCircular) {
        this.icon = icon;
        this.iconTint = iconTint;
        return this;
    }

    public Sneaker setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Sneaker autoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    /** backgroundColor is a colour resource. */
    public void sneak(int backgroundColor) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        View old = content.findViewWithTag(Sneaker.class);
        if (old != null) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        layout = new LinearLayout(activity);
        layout.setTag(Sneaker.class);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(ContextCompat.getColor(activity, backgroundColor));
        layout.setOnClickListener(this);
        if (icon != 0) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageResource(icon);
            iconView.setColorFilter(ContextCompat.getColor(activity, iconTint), PorterDuff.Mode.SRC_IN);
            layout.addView(iconView, new LinearLayout.LayoutParams(pad * 2, pad * 2));
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        addText(texts, title, titleColor);
        addText(texts, message, messageColor);
        layout.addView(texts);
        // The banner appears and goes without animation here; the library slides it in from the
        // top and out again.
        content.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (autoHide) {
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, duration);
        }
    }

    private void addText(LinearLayout parent, String text, int colorRes) {
        if (text == null || text.length() == 0) {
            return;
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(activity, colorRes));
        parent.addView(view);
    }

    private void hide() {
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    @Override
    public void onClick(View v) {
        hide();
    }
}

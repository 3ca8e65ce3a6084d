// Stand-in for FlycoTabLayout's CommonTabLayout: a row of tabs (icon over title, optional badge), one selected.
package com.flyco.tablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.widget.MsgView;

import java.util.ArrayList;

/**
 * No indicator line, underline or divider is drawn here; the library draws an indicator under the
 * selected tab by default.
 */
public class CommonTabLayout extends LinearLayout {
    private final ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private final ArrayList<View> tabs = new ArrayList<>();
    private OnTabSelectListener listener;
    private int currentTab;
    private float iconWidth;
    private float iconHeight;
    private float iconMargin;
    private final int textSelectColor;
    private final int textUnselectColor;

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Only the two text colours are read from XML; this stub ignores the library's other tl_
        // attributes, such as icon size or text size.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonTabLayout);
        textSelectColor = a.getColor(R.styleable.CommonTabLayout_tl_textSelectColor, 0xFF3F51B5);
        textUnselectColor = a.getColor(R.styleable.CommonTabLayout_tl_textUnselectColor, 0xFF757575);
        a.recycle();
    }

    public void setTabData(ArrayList<CustomTabEntity> entities) {
        // Here a null list throws NullPointerException at addAll and an empty one leaves no tabs;
        // the library rejects both with IllegalStateException.
        tabEntities.clear();
        tabEntities.addAll(entities);
        removeAllViews();
        tabs.clear();
        for (int i = 0; i < tabEntities.size(); i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(VERTICAL);
            content.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            TextView title = new TextView(getContext());
            title.setText(tabEntities.get(i).getTabTitle());
            title.setGravity(Gravity.CENTER);
            content.addView(icon);
            content.addView(title);
            tab.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            MsgView msg = new MsgView(getContext());
            msg.setVisibility(GONE);
            tab.addView(msg, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentTab != position) {
                        setCurrentTab(position);
                        if (listener != null) {
                            listener.onTabSelect(position);
                        }
                    } else if (listener != null) {
                        listener.onTabReselect(position);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabs.add(tab);
        }
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** Selects a tab without telling the listener. */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        updateTabStyles();
    }

    /** dp */
    public void setIconWidth(float iconWidth) {
        this.iconWidth = iconWidth;
        updateTabStyles();
    }

    /** dp */
    public void setIconHeight(float iconHeight) {
        this.iconHeight = iconHeight;
        updateTabStyles();
    }

    /** dp, between icon and title */
    public void setIconMargin(float iconMargin) {
        this.iconMargin = iconMargin;
        updateTabStyles();
    }

    /** num <= 0 shows a dot, otherwise the count. */
    public void showMsg(int position, int num) {
        MsgView msg = getMsgView(position);
        if (msg == null) {
            return;
        }
        msg.setText(num <= 0 ? "" : num > 99 ? "99+" : String.valueOf(num));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) msg.getLayoutParams();
        lp.width = num <= 0 ? dp(6) : LayoutParams.WRAP_CONTENT;
        lp.height = num <= 0 ? dp(6) : LayoutParams.WRAP_CONTENT;
        lp.leftMargin = iconWidth > 0 ? dp(iconWidth) : dp(12);
        msg.setLayoutParams(lp);
        msg.setVisibility(VISIBLE);
    }

    public void hideMsg(int position) {
        MsgView msg = getMsgView(position);
        if (msg != null) {
            msg.setVisibility(GONE);
        }
    }

    public MsgView getMsgView(int position) {
        if (position < 0 || position >= tabs.size()) {
            return null;
        }
        return (MsgView) ((FrameLayout) tabs.get(position)).getChildAt(1);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabs.size(); i++) {
            LinearLayout content = (LinearLayout) ((FrameLayout) tabs.get(i)).getChildAt(0);
            ImageView icon = (ImageView) content.getChildAt(0);
            TextView title = (TextView) content.getChildAt(1);
            boolean selected = i == currentTab;
            CustomTabEntity entity = tabEntities.get(i);
            icon.setImageResource(selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    iconWidth > 0 ? dp(iconWidth) : LayoutParams.WRAP_CONTENT,
                    iconHeight > 0 ? dp(iconHeight) : LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(iconMargin);
            icon.setLayoutParams(lp);
            title.setTextColor(selected ? textSelectColor : textUnselectColor);
            title.setSelected(selected);
        }
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}

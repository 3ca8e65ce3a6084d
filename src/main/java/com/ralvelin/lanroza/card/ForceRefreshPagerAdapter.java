/*
 * Makes notifyDataSetChanged redraw every page by reporting each one as gone until the count set
 * at notify time is used up.
 */
package com.ralvelin.lanroza.card;

import android.support.v4.view.PagerAdapter;

public abstract class ForceRefreshPagerAdapter extends PagerAdapter {
    // 需要重绘item的个数
    private int pendingNotify = 0;

    @Override
    public int getCount() {
        // The base count throws, so every subclass must override getCount, or notifyDataSetChanged
        // fails.
        throw new NullPointerException();
    }

    @Override
    public int getItemPosition(Object object) {
        //refresh all fragments when data set changed
        if(pendingNotify > 0) {
            pendingNotify--;
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // With 3 pages, the next 3 getItemPosition calls return POSITION_NONE.
        pendingNotify = getCount();
        super.notifyDataSetChanged();
    }
}

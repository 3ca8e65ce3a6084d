// Stand-in for hongyang's flowlayout TagFlowLayout: a FlowLayout of adapter tags that toggle selected on tap.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** The selection limit is the attr max_select (-1, no limit, when the app declares no such attr). */
public class TagFlowLayout extends FlowLayout {

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter adapter;
    private int maxSelect = -1;
    private final Set<Integer> selected = new LinkedHashSet<>();
    private OnSelectListener onSelectListener;
    private OnTagClickListener onTagClickListener;

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int id = context.getResources().getIdentifier("max_select", "attr", context.getPackageName());
        if (id != 0 && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
            maxSelect = a.getInt(0, -1);
            a.recycle();
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        selected.clear();
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View tagView = adapter.getView(this, i, adapter.getItem(i));
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelect(tagView, position);
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(tagView, position, TagFlowLayout.this);
                    }
                }
            });
            addView(tagView);
        }
    }

    private void doSelect(View tagView, int position) {
        if (selected.contains(position)) {
            selected.remove(position);
            adapter.unSelected(position, tagView);
        } else if (maxSelect == 1 && selected.size() == 1) {
            int previous = selected.iterator().next();
            selected.clear();
            adapter.unSelected(previous, getChildAt(previous));
            selected.add(position);
            adapter.onSelected(position, tagView);
        } else if (maxSelect > 0 && selected.size() >= maxSelect) {
            return;
        } else {
            selected.add(position);
            adapter.onSelected(position, tagView);
        }
        if (onSelectListener != null) {
            onSelectListener.onSelected(new HashSet<>(selected));
        }
    }
}

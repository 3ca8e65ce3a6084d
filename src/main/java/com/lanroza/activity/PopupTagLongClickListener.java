/*
 * Long-press handler for a tag text field in CourseDetailActivity. It creates the tag popup on
 * first use, shows it over the view, and records which tag and text were pressed.
 */
package com.lanroza.activity;

import android.view.View;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.views.MyEditText;

class PopupTagLongClickListener implements View.OnLongClickListener {

    final MyEditText text;

    final CourseDetailActivity activity;

    PopupTagLongClickListener(CourseDetailActivity activity, MyEditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public boolean onLongClick(View view) {
        if (activity.tagPopup == null)
            activity.initTagPopup();
        if (activity.tagPopup != null && !activity.tagPopup.isShowing()) {
            // The y offset of minus 60 dp lifts the drop-down up over the pressed view instead of
            // placing it below.
            activity.tagPopup.showAsDropDown(view, 0, -AppUtils.dpToPx(activity, 60f));
        }
        // The view's tag must be set. selectedText is overwritten only when the field holds
        // non-blank text, so a blank field keeps the earlier selection.
        activity.selectedTag = text.getTag().toString();
        if (text.getText() != null && !AppUtils.isBlank(text.getText().toString()))
            activity.selectedText = text.getText().toString();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

}

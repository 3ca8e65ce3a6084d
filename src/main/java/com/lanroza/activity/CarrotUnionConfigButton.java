/*
 * Styles the buttons of a circle dialog opened from the union screen's language row: theme-colored
 * text, with 18 dp converted to pixels for the text size.
 */
package com.lanroza.activity;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;

class CarrotUnionConfigButton extends ConfigButton {
    final CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback activity;

    CarrotUnionConfigButton( CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback languagesCallback) {
        this.activity = languagesCallback;
    }

    @Override
    public void onConfig(ButtonParams params) {
        // Both the color and the density used for the size come from the activity, reached through
        // the callback's group and adapter references.
        params.textColor = this.activity.group.adapter.activity.getResources().getColor(R.color.theme_color);
        params.textSize = AppUtils.dpToPx(this.activity.group.adapter.context, 18.0f);
    }
}

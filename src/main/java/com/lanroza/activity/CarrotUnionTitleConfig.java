/*
 * Styles the dialog title with the line2 colour and 14 sp text, converted to pixels using the
 * adapter's context.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.R;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TitleParams;

import cn.zalnera.AppUtils;

class CarrotUnionTitleConfig extends ConfigTitle {

    final CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback wrapper;

    CarrotUnionTitleConfig(CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback languagePicker) {
        super();
        wrapper = languagePicker;
    }

    @Override
    public void onConfig(TitleParams params) {
        params.textColor = wrapper.group.adapter.activity.getResources().getColor(R.color.line2);
        // The title text is smaller than the 18 sp item rows that CarrotUnionItemsConfig sets.
        params.textSize = AppUtils.spToPx(wrapper.group.adapter.context, 14f);
    }

}

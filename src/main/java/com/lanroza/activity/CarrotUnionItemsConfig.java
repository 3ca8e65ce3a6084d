/*
 * Styles the item rows of a circledialog list dialog with black text at 18 sp, converted to
 * pixels. It reaches the activity and the context through the picker callback's group adapter.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.R;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.params.ItemsParams;

import cn.zalnera.AppUtils;

class CarrotUnionItemsConfig extends ConfigItems {

    /**
     * Used only to reach the adapter's activity and context when the dialog asks for its
     * configuration.
     */
    final CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback wrapper;

    CarrotUnionItemsConfig(CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback languagePicker) {
        super();
        wrapper = languagePicker;
    }

    @Override
    public void onConfig(ItemsParams params) {
        params.textColor = wrapper.group.adapter.activity.getResources().getColor(R.color.black);
        params.textSize = AppUtils.spToPx(wrapper.group.adapter.context, 18f);
    }

}

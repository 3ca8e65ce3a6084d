/*
 * Turns the circledialog subtitle into a thin separator, 1 high and coloured with line3.
 */
package com.lanroza.activity;

import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.shadow.lib.R;

class CarrotUnionSubTitleConfig extends ConfigSubTitle {

    final CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback wrapper;

    CarrotUnionSubTitleConfig(CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback languagePicker) {
        super();
        wrapper = languagePicker;
    }

    @Override
    public void onConfig(SubTitleParams params) {
        params.height = 1;
        // The colour is read from com.shadow.lib.R, not from the app's R, so line3 must exist in
        // that library's resources.
        params.backgroundColor = wrapper.group.adapter.activity.getResources().getColor(R.color.line3);
    }

}

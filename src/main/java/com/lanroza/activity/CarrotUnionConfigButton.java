package com.lanroza.activity;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;

import cn.zalnera.AppUtils;

class CarrotUnionConfigButton extends ConfigButton {
    final CarrotUnionActivity.UnionAdapter.ItemClickListener.LanguagesCallback activity;

    CarrotUnionConfigButton( CarrotUnionActivity.UnionAdapter.ItemClickListener.LanguagesCallback languagesCallback) {
        this.activity = languagesCallback;
    }

    @Override
    public void onConfig(ButtonParams params) {
        params.textColor = this.activity.outerListener.outerAdapter.carrotUnionActivity.getResources().getColor(2131034216);
        // The size is given as 18 dp and converted to pixels for the device's screen density.
        params.textSize = AppUtils.dpToPx(this.activity.outerListener.outerAdapter.context, 18.0f);
    }
}

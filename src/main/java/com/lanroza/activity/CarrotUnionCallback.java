package com.lanroza.activity;

import com.lanroza.utils.ResultListener;

import cn.zalnera.AppUtils;

/**
 * Counts image upload responses for CarrotUnionActivity and completes the submission once the
 * count equals the total.
 */
class CarrotUnionCallback implements ResultListener {

    final CarrotUnionActivity.CarrotUnionListener owner;

    CarrotUnionCallback(CarrotUnionActivity.CarrotUnionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onReqSuccess(Object result) {
        String reply = (String) result;
        if (!AppUtils.isBlank(reply)) {
            // Every reply counts, refused or not, so the last upload to finish completes the save
            // and the reload shows what was stored.
            count();
        }
    }

    @Override
    public void onReqFailed(Object errorString) {
        count();
    }

    private void count() {
        owner.activity.uploadDone++;
        if (owner.activity.uploadDone == owner.activity.uploadTotal) {
            CarrotUnionActivity.onSubmitCompleted(owner.activity);
        }
    }

}

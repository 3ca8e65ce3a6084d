package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;

import cn.zalnera.AppUtils;

/**
 * Counts upload responses for CarrotUnionActivity and refreshes the union view once the success
 * count equals the total.
 */
class CarrotUnionCallback implements ResultListener {

    final CarrotUnionActivity.CarrotUnionListener owner;

    CarrotUnionCallback(CarrotUnionActivity.CarrotUnionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onReqSuccess(Object result) {
        String result_ = (String) result;
        if (!AppUtils.isBlank(result_)) {
            JSONResult jsonResult = JSONCommonResult.fromJsonString(result_);
            // Only a parsed result with code 0 counts. A blank, unparsable or non-zero response
            // never increments, so the refresh runs only when every upload succeeds.
            if (jsonResult != null && jsonResult.code == 0) {
                owner.activity.uploadDone++;
            }
            if (owner.activity.uploadDone == owner.activity.uploadTotal) {
                CarrotUnionActivity.onSubmitCompleted(owner.activity);
            }
        }
    }

    @Override
    public void onReqFailed(Object errorString) {
        // A failed request is not counted, so it also prevents the refresh.
        String errorString_ = (String) errorString;
    }

}

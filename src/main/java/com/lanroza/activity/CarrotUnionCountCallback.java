package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.lanroza.utils.ResultListener;

import cn.zalnera.AppUtils;

class CarrotUnionCountCallback implements ResultListener {
    final CarrotUnionActivity.CarrotUnionListener listener;

    CarrotUnionCountCallback(CarrotUnionActivity.CarrotUnionListener carrotUnionListener) {
        this.listener = carrotUnionListener;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String str = (String) obj;
        if (!AppUtils.isBlank(str)) {
            JSONCommonResult.fromJsonString(str);
            // Every non-blank reply counts, whatever its result code. onSubmitCompleted runs once,
            // when the count equals uploadTotal exactly. Blank replies are not counted.
            this.listener.activity.uploadDone++;
            if (this.listener.activity.uploadDone == this.listener.activity.uploadTotal) {
                CarrotUnionActivity.onSubmitCompleted(this.listener.activity);
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        // A failed request counts too, or the save would never complete.
        this.listener.activity.uploadDone++;
        if (this.listener.activity.uploadDone == this.listener.activity.uploadTotal) {
            CarrotUnionActivity.onSubmitCompleted(this.listener.activity);
        }
    }
}

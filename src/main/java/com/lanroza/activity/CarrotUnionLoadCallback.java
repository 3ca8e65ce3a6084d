/*
 * Handles the response to the union details request. It parses the JSON body with
 * RequestFactory.fromJson into a JSONResult of CarrotUnion, stores the data on the activity, then
 * refreshes its header view and detail list.
 */
package com.lanroza.activity;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.model.CarrotUnion;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;
import cn.zalnera.RequestFactory;

class CarrotUnionLoadCallback implements ResultListener {
    final CarrotUnionActivity activity;

    CarrotUnionLoadCallback(CarrotUnionActivity carrotUnionActivity) {
        this.activity = carrotUnionActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String json = (String) obj;
        if (!AppUtils.isBlank(json)) {
            JSONResult<CarrotUnion> result = (JSONResult) RequestFactory.fromJson(json, new CarrotUnionTypeToken(this).getType());
            // Only code 0 with non-null data changes anything; a blank body, a null parse result,
            // a nonzero code or null data leaves the previous union info on screen.
            if (result != null && result.code == 0) {
                CarrotUnion data = result.data;
                if (data != null) {
                    // The field is set before both refreshes so that the view and the adapter read
                    // the new data.
                    this.activity.unionInfo = data;
                    this.activity.refreshUnionView();
                    this.activity.detailAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String json = (String) obj;

    }
}

/*
 * Handles the reply to a union-read request. A non-blank response is parsed with
 * RequestFactory.fromJson into JSONResult<UnionRead>. On code 0 with data present, the activity
 * stores the UnionRead, copies its rid and shows its content in hintView. Any other reply, and any
 * request failure, changes nothing.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UnionRead;

import cn.zalnera.AppUtils;
import com.lanroza.utils.ResultListener;
import cn.zalnera.RequestFactory;

class UnionReadCallback implements ResultListener {
    final RecordCarrotUnionActivity activity;

    @Override
    public void onReqSuccess(Object result) {
        String response = (String) result;
        if (!AppUtils.isBlank(response)) {
            JSONResult<UnionRead> unionReadJSONResult = (JSONResult<UnionRead>) RequestFactory.fromJson(response, new UnionReadTypeToken(this).getType());
            if (unionReadJSONResult != null && 0 == unionReadJSONResult.code) {
                // A code-0 reply without data leaves the previous unionRead and rid in place.
                if (null != unionReadJSONResult.data) {
                    activity.unionRead = unionReadJSONResult.data;
                    activity.rid = activity.unionRead.rid;
                    activity.hintView.setText(activity.unionRead.content);
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object errorMsg) {
        String response = (String) errorMsg;

    }

    UnionReadCallback(RecordCarrotUnionActivity activity) {
        this.activity = activity;
    }
}

/*
 * Handles the reply to the backup upload check. A blank body or a reply that fails to parse
 * changes nothing. When code is 0 and data is present, the can_upload field decides between two
 * paths: enable the upload button and start the upload, or grey the button out and open the
 * payment screen for a VIP purchase tied to backup.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.util.Map;

class BackupUploadCallback implements ResultListener {
    final BackupRecordActivity activity;

    BackupUploadCallback(BackupRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        // The result is cast to String, so the request layer must deliver the raw response body.
        String json = (String) result;
        if (!AppUtils.isBlank(json)) {
            try {
                // StringMapTypeToken keeps the generic JSONResult<Map<String, String>> type for
                // Gson.
                Type type = new StringMapTypeToken(this).getType();
                Gson gson = new Gson();
                JSONResult<Map<String, String>> jsonResult = gson.fromJson(json, type);
                if (jsonResult != null) {
                    if (jsonResult.code == 0) {
                        if (jsonResult.data != null) {
                            // Only the exact string "1" grants upload; "0", "true" or any other
                            // value takes the payment branch.
                            if (jsonResult.data.get("can_upload").equals("1")) {
                                activity.uploadButton.setTextColor(ContextCompat.getColor(activity, R.color.color_green));
                                // The activity becomes the button's click listener so later taps
                                // reach its onClick, and the upload also starts at once.
                                activity.uploadButton.setOnClickListener(activity);
                                activity.uploadBackup();
                            } else {
                                activity.uploadButton.setTextColor(ContextCompat.getColor(activity, R.color.black));
                                activity.uploadButton.setOnClickListener(null);

                                // The intent is stored on the activity in payIntent as well as
                                // launched.
                                activity.payIntent = new Intent(activity, PayActivity.class);
                                activity.payIntent.putExtra("pay_step", 1);
                                activity.payIntent.putExtra("pay_type", "vip");
                                activity.payIntent.putExtra("pay_action", "backup");
                                activity.startActivity(activity.payIntent);
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object failMsg) {
        String msg = (String) failMsg;
    }
}

/*
 * Parses the chat info reply as a list of string maps and updates the private chat activity's
 * block state and blocked uid from it. It then asks the activity to refresh the chat view with
 * argument 1, whether the body was blank or parsed or not.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Handles the private-chat info reply. Any non-empty data marks the chat as blocked.
 */
class PrivateChatInfoCallback implements ResultListener {
    final PrivateChatActivity activity;

    PrivateChatInfoCallback(PrivateChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String json = (String) result;
        if (!AppUtils.isBlank(json)) {
            try {
                Type type = new MapListToken(this).getType();
                Gson gson = new Gson();
                JSONResult<List<Map<String, String>>> jsonResult = gson.fromJson(json, type);
                if (jsonResult != null) {
                    if (jsonResult.code == 0) {
                        // This callback only ever sets blocked to true; an empty or null data list
                        // leaves blocked as it was.
                        if (jsonResult.data != null && !jsonResult.data.isEmpty()) {
                            activity.blocked = true;
                            // The pink blocked warning shows only while firstLoad is set and
                            // fromType is 3, 4, 5 or 6. Clearing firstLoad keeps it from appearing
                            // again on later replies.
                            if (activity.firstLoad && (activity.fromType == 3 || activity.fromType == 4 || activity.fromType == 5 || activity.fromType == 6)) {
                                activity.firstLoad = false;
                                CommonUtils.showSneaker(activity, activity.getString(R.string.blocked_warning), R.color.pink);
                            }

                            // Only the first entry is read for block_uid, and a blank value leaves
                            // any earlier blockedUid in place.
                            Map<String, String> blockMap = jsonResult.data.get(0);
                            if (!AppUtils.isBlank(blockMap.get("block_uid"))) {
                                activity.blockedUid = blockMap.get("block_uid");
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        // Placed outside the parse checks, so the chat view is also redrawn after blank replies,
        // parse errors and non-zero codes.
        activity.refreshChatView(1);
    }

    @Override
    public void onReqFailed(Object failMsg) {
        String msg = (String) failMsg;
    }
}

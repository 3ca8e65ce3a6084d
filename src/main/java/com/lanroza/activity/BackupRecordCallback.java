/*
 * Handles the server's reply to a record upload. On a zero result code it writes a local row for
 * the sentence with backed set to 0 and a timestamp in seconds, sets the list item to state 1 and
 * asks the activity to check whether it is finished. On failure it only sets the item to state 2.
 * The activity's shared params map is rebuilt before each store call, so the query, update and
 * insert each see only their own keys.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BackupRecordCallback implements ResultListener {
    final RecordUploadCallback owner;

    BackupRecordCallback(RecordUploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onReqSuccess(Object data) {
        JSONResult result = JSONCommonResult.fromJsonString((String) data);
        // A null parse or a nonzero code leaves the store, the sentence and the item state
        // untouched.
        if (result != null && result.code == 0) {
            BackupRecordActivity activity = owner.listener.activity;
            activity.params = new HashMap<>();
            activity.params.put("sentence_id", owner.sentence.sentence_id);
            // This lookup chooses between update and insert, so a sentence already in the store
            // keeps a single row.
            List<Map<String, Object>> maps = activity.recordStore.selectTwoFields(activity.params,
                    "sentence_id",
                    null);
            if (maps != null && maps.size() > 0) {
                activity.params = new HashMap<>();
                activity.params.put("sentence_id", owner.sentence.sentence_id);
                activity.params.put("backed", 0);
                // Whole seconds are stored: for example, 5500 ms of epoch time divides to 5.
                activity.params.put("btime", System.currentTimeMillis()/1000);
                activity.recordStore.updateRow(activity.params, "sentence_id");
            } else {
                activity.params = new HashMap<>();
                activity.params.put("sentence_id", owner.sentence.sentence_id);
                activity.params.put("lesson_id", activity.lessonId);
                activity.params.put("backed", 0);
                activity.params.put("btime", System.currentTimeMillis()/1000);
                activity.recordStore.insertRow(activity.params);
            }

            owner.sentence.backed = "0";
            activity.itemAdapter.setItemState(owner.position, 1);
            activity.checkFinished();
        }
    }

    @Override
    public void onReqFailed(Object msg) {
        owner.listener.activity.itemAdapter.setItemState(owner.position, 2);
    }
}

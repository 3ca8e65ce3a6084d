/*
 * Handles the server reply for backing up one sentence. On a parsed result with code 0 it counts
 * the sentence as finished, inserts or updates its local record row, sets the list item to state
 * 1, and calls the activity's all-done hook once the finished count reaches the total; on failure
 * it sets the item to state 2.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Sentence;
import com.lanroza.utils.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BackupSentenceCallback implements ResultListener {
    final Sentence sentence;
    final BackupRecordActivity backupActivity;
    final int position;

    BackupSentenceCallback(BackupRecordActivity activity, Sentence sentence, int position) {
        this.backupActivity = activity;
        this.sentence = sentence;
        this.position = position;
    }

    @Override
    public void onReqFailed(Object error) {
        String message = (String) error;
        backupActivity.itemAdapter.setItemState(position, 2);
    }

    @Override
    public void onReqSuccess(Object data) {
        JSONResult result = JSONCommonResult.fromJsonString((String) data);
        // A null result or a nonzero code changes nothing: the item keeps its state and the
        // finished count does not grow.
        if (result != null && result.code == 0) {
            backupActivity.finishedCount += 1;
            backupActivity.params = new HashMap<String, Object>();
            backupActivity.params.put("sentence_id", sentence.sentence_id);
            List<Map<String, Object>> list = backupActivity.recordStore.selectTwoFields(backupActivity.params, "sentence_id", null);
            // A null or empty lookup means no local row exists yet, so a row with the lesson id is
            // inserted; otherwise the row keyed by sentence_id is updated.
            if (list == null || list.size() <= 0) {
                backupActivity.params = new HashMap<String, Object>();
                backupActivity.params.put("sentence_id", sentence.sentence_id);
                backupActivity.params.put("lesson_id", backupActivity.lessonId);
                backupActivity.params.put("backed", 0);
                // btime is whole seconds, so 12345678 ms is stored as 12345.
                backupActivity.params.put("btime", System.currentTimeMillis() / 1000);
                backupActivity.recordStore.insertRow(backupActivity.params);
            } else {
                backupActivity.params = new HashMap<String, Object>();
                backupActivity.params.put("sentence_id", sentence.sentence_id);
                backupActivity.params.put("backed", 0);
                backupActivity.params.put("btime", System.currentTimeMillis() / 1000);
                backupActivity.recordStore.updateRow(backupActivity.params, "sentence_id");
            }
            sentence.backed = "0";
            backupActivity.itemAdapter.setItemState(position, 1);
            // The hook fires only when the count lands exactly on totalCount, e.g. on the third
            // success of three.
            if (backupActivity.finishedCount == backupActivity.totalCount) {
                backupActivity.onAllBackedUp();
            }
        }
    }
}

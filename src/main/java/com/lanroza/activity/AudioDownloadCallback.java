/*
 * Counts finished sentence-audio downloads during a course sync and reports each one to the course
 * activity's handler. The course activity is reached through the records callback and its sync
 * task. Each completion increments the shared downloadedCount, then sends a Message carrying the
 * sentence id: what 3 once the count equals the number of records, what 4 otherwise. Errors and
 * progress are ignored.
 */
package com.lanroza.activity;

import android.os.Bundle;
import android.os.Message;

import com.lanroza.utils.FileDownloader;

class AudioDownloadCallback implements FileDownloader.DownloadListener {
    final CourseRecordsCallback activity;

    AudioDownloadCallback(CourseRecordsCallback activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(String sentenceId) {
        activity.activity.courseActivity.downloadedCount++;
        // Example: with 3 records and the counter reset to 0 before the downloads were queued, the
        // first two completions send what 4 and the third sends what 3.
        if (activity.activity.courseActivity.downloadedCount == activity.activity.courseActivity.records.size()) {
            activity.activity.courseActivity.message = new Message();
            activity.activity.courseActivity.message.what = 3;
            activity.activity.courseActivity.messageData = new Bundle();
        } else {
            activity.activity.courseActivity.message = new Message();
            activity.activity.courseActivity.message.what = 4;
            activity.activity.courseActivity.messageData = new Bundle();
        }
        // The id is added after either branch, so both message kinds carry it.
        activity.activity.courseActivity.messageData.putString("sentence_id", sentenceId);
        activity.activity.courseActivity.message.setData(activity.activity.courseActivity.messageData);
        activity.activity.courseActivity.messageHandler.sendMessage(activity.activity.courseActivity.message);
    }

    @Override
    public void onError() {

    }

    @Override
    public void onProgress(int progress) {

    }
}

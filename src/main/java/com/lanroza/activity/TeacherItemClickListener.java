/*
 * Handles a tap in the teacher list and stores the chosen teacher as currentTeacher. It then opens
 * PrivateChatActivity with the recording and course data, or PayActivity to renew that teacher.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.zalnera.AppUtils;

class TeacherItemClickListener implements AdapterView.OnItemClickListener {

    final SendToTeacherActivity activity;

    TeacherItemClickListener(SendToTeacherActivity sendToTeacherActivity) {
        activity = sendToTeacherActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is used as the index and checked against the size of teachers, so an id of -1
        // or one past the end does nothing.
        int idx = (int) id;
        if (idx > -1 && idx < activity.teachers.size()) {
            activity.currentTeacher = activity.teachers.get(idx);
            // A teacher with remaining validity can be messaged, otherwise the service has to be renewed.
            if (!AppUtils.isBlank(activity.currentTeacher.valid)
                    && Integer.parseInt(activity.currentTeacher.valid) > 0) {
                Intent intent = new Intent(activity, PrivateChatActivity.class);
                // NEW_TASK with CLEAR_TOP reuses a PrivateChatActivity already in the task and
                // clears any activities above it; this screen then finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("user_id", activity.currentTeacher.tid);
                intent.putExtra("nickname", activity.currentTeacher.nickname);
                intent.putExtra("avatar", activity.currentTeacher.avatar);
                intent.putExtra("record_audio", activity.recordAudio);
                intent.putExtra("duration", activity.duration);
                intent.putExtra("sentence_content", activity.sentenceContent);
                intent.putExtra("data", activity.courseDetails);
                intent.putExtra("from", 1);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // The renewal path does not finish this activity, so the user comes back to the
                // teacher list.
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("pay_step", 6);
                intent.putExtra("pay_type", "teacher_renew");
                intent.putExtra("data", activity.currentTeacher);
                activity.startActivity(intent);
            }
        }
    }

}

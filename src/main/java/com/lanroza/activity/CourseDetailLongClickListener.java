/*
 * Shows a learning-options dialog on a long press, with a backup entry and a send-to-teacher
 * entry. For backup, startPlayback runs at once when the activity already holds a positive
 * finished count. Otherwise it builds the report and copies the finished count from the sentence
 * matching the current id, then either starts playback or shows a not-finished notice. The send
 * entry opens the send screen with the lesson data, recording, duration and sentence text as
 * extras. Each dialog part is styled through a config callback before show is called.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import com.ralvelin.lanroza.model.Sentence;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.shadow.lib.R;

class CourseDetailLongClickListener implements View.OnLongClickListener {
    final CourseDetailActivity activity;

    CourseDetailLongClickListener(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // refreshState runs before the dialog is built, ahead of any item handler that reads the
        // activity's fields.
        activity.refreshState();
        // The switch below maps id 0 to the first entry and id 1 to the second, so reordering this
        // array changes which action runs.
        String[] shareItems = new String[]{
                activity.getString(R.string.text_backup_record),
                activity.getString(R.string.text_send_to_teacher),
        };
        new CircleDialog.Builder()
                .setTitle(activity.getString(R.string.text_learn_options))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textColor = activity.getResources().getColor(R.color.PMBlueDark);
                        params.textSize = AppUtils.spToPx(activity, 14);
                    }
                })
                .setSubTitle("")
                .configSubTitle(new ConfigSubTitle() {
                    @Override
                    public void onConfig(SubTitleParams params) {
                        // A subtitle one pixel high with empty text and the divider color serves
                        // as a line under the title.
                        params.height = 1;
                        params.backgroundColor = activity.getResources().getColor(R.color.divider_color);
                    }
                })
                .setItems(shareItems, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Any id other than 0 or 1 falls to the default and does nothing.
                        switch ((int) id) {
                            case 0:
                                // A blank count skips this shortcut; a non-blank count must be
                                // numeric for parseInt, or NumberFormatException is thrown.
                                if (!AppUtils.isBlank(activity.finishedCount) && Integer.parseInt
                                        (activity.finishedCount) > 0) {
                                    activity.startPlayback();
                                    break;
                                }
                                activity.initReport(1);
                                // The scan stops at the first sentence whose id equals
                                // currentSentenceId; if none matches, finishedCount keeps its
                                // earlier value and the check below decides from that.
                                for (int i = 0; i < activity.sentences.size(); i++) {
                                    Sentence s = activity.sentences.get(i);
                                    if (s.sentence_id.equals(activity.currentSentenceId)) {
                                        activity.markSentenceFinished();
                                        // The count is copied after markSentenceFinished, so any
                                        // change that call makes to the sentence is included.
                                        activity.finishedCount = s.finished;
                                        break;
                                    }
                                }
                                // For example, a count of "0" or a blank count shows the
                                // not-finished notice, while "2" calls startPlayback.
                                if (AppUtils.isBlank(activity.finishedCount) || Integer.parseInt(activity
                                        .finishedCount) <= 0) {
                                    CommonUtils.showSneaker(activity, activity.getString(R.string
                                            .text_sencence_not_finished), R.color.colorWhite);
                                } else {
                                    activity.startPlayback();
                                }
                                break;
                            case 1:     //SEND TO
                                // The send screen receives its data through these extras, so a
                                // renamed key needs the same change where the extras are read.
                                activity.sendIntent = new Intent(activity,
                                        SendToTeacherActivity.class);
                                activity.sendIntent.putExtra("data", activity.lessonData);
                                activity.sendIntent.putExtra("record_audio", activity.recordAudio);
                                activity.sendIntent.putExtra("duration", activity.duration);
                                activity.sendIntent.putExtra("sentence_content", activity
                                        .sentenceContent);
                                activity.startActivity(activity.sendIntent);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .configItems(new ConfigItems() {
                    @Override
                    public void onConfig(ItemsParams params) {
                        params.textColor = activity.getResources().getColor(R.color.colorPrimary);
                        params.textSize = AppUtils.spToPx(activity, 18);
                    }
                })
                .setNegative(activity.getString(R.string.text_button_cancel), null)
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = activity.getResources().getColor(R.color.colorPrimary);
                        params.textSize = AppUtils.spToPx(activity, 18);
                    }
                })
                .show(activity.getSupportFragmentManager());
        // Returning false reports the long press as unhandled to the view.
        return false;
    }
}

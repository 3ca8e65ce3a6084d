/*
 * On a long press, opens a CircleDialog that lists four playback speeds. Picking one updates the
 * activity's speedMillis and speed label and saves the chosen value to shared preferences; the
 * cancel button only closes the dialog. The title, the divider subtitle, the items and the cancel
 * button are styled through config callbacks before show() attaches the dialog to the activity's
 * fragment manager.
 */
package com.lanroza.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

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

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

class CourseDetailSpeedLongClickListener implements View.OnLongClickListener {
    final CourseDetailActivity activity;

    CourseDetailSpeedLongClickListener(CourseDetailActivity courseDetailActivity) {
        this.activity = courseDetailActivity;
    }

    @Override
    public boolean onLongClick(View view) {
        final String[] speedLabels = {this.activity.getString(R.string.speed_1), this.activity.getString(R.string.speed_1_5), this.activity.getString(R.string.speed_2), this.activity.getString(R.string.speed_2_5)};
        // Parallel to speedLabels: entry i of each array describes the same speed, so both arrays
        // must keep the same order and length.
        final String[] speedValues = {"1", "1.5", "2", "2.5"};
        new CircleDialog.Builder().setTitle("修改").configTitle(new ConfigTitle() {
            @Override
            public void onConfig(TitleParams titleParams) {
                titleParams.textColor = CourseDetailSpeedLongClickListener.this.activity.getResources().getColor(R.color.text_grey);
                titleParams.textSize = AppUtils.spToPx(CourseDetailSpeedLongClickListener.this.activity, 14.0f);
            }
        }).setSubTitle("").configSubTitle(new ConfigSubTitle() {
            @Override
            public void onConfig(SubTitleParams subTitleParams) {
                // The empty subtitle, given height 1 and the divider color, draws a thin line
                // below the title.
                subTitleParams.height = 1;
                subTitleParams.backgroundColor = CourseDetailSpeedLongClickListener.this.activity.getResources().getColor(R.color.divider_color);
            }
        }).configItems(new ConfigItems() {
            @Override
            public void onConfig(ItemsParams itemsParams) {
                itemsParams.textColor = CourseDetailSpeedLongClickListener.this.activity.getResources().getColor(R.color.theme_color);
                itemsParams.textSize = AppUtils.spToPx(CourseDetailSpeedLongClickListener.this.activity, 18.0f);
            }
        }).setItems(speedLabels, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // The item id serves as the array index, so it must be 0 to 3 to match the two
                // arrays.
                int index = (int) id;
                // Multiplies the speed by 1000: "1.5" gives 1500 and "2.5" gives 2500.
                CourseDetailSpeedLongClickListener.this.activity.speedMillis = (int) (Float.parseFloat(speedValues[index]) * 1000.0f);
                CourseDetailSpeedLongClickListener.this.activity.speedText.setText(speedLabels[index]);
                // The preferences file name joins prefsPrefix and prefsSuffix with an underscore.
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences.Editor editor = CourseDetailSpeedLongClickListener.this.activity.getSharedPreferences(AppConfig2.prefsPrefix + "_" + AppConfig2.prefsSuffix, 0).edit();
                editor.putString(AppConfig2.speedKey, speedValues[index]);
                // apply() writes asynchronously, so the save does not block the UI thread.
                editor.apply();
            }
        }).setNegative(this.activity.getString(R.string.cancel), null).configNegative(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams buttonParams) {
                buttonParams.textColor = CourseDetailSpeedLongClickListener.this.activity.getResources().getColor(R.color.theme_color);
                buttonParams.textSize = AppUtils.spToPx(CourseDetailSpeedLongClickListener.this.activity, 18.0f);
            }
        }).show(this.activity.getSupportFragmentManager());
        // Returning false leaves the long press unconsumed, so the view's click handling still
        // runs when the finger lifts.
        return false;
    }
}

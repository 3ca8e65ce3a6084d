/*
 * Opens the poster screen for a tapped achievement. The row id picks an entry from the activity's
 * achievements list, and that entry goes to PosterActivity as a Parcelable extra with type 1.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

class AchievementItemClickListener implements AdapterView.OnItemClickListener {
    final MyAchievementActivity activity;

    AchievementItemClickListener(MyAchievementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's row id, not the position, is used as the list index, and a negative id
        // opens nothing.
        int index = (int) id;
        if (index > -1) {
            Intent intent = new Intent(activity, PosterActivity.class);
            intent.putExtra("data", (Parcelable) activity.achievements.get(index));
            intent.putExtra("type", 1);
            activity.startActivity(intent);
        }
    }
}

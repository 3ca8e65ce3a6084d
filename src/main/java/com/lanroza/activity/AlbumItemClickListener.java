/*
 * Opens the voice card detail screen for a tapped album row and passes that row's card id under
 * the extra key card_id.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class AlbumItemClickListener implements AdapterView.OnItemClickListener {
    final AlbumActivity activity;

    AlbumItemClickListener(AlbumActivity albumActivity) {
        this.activity = albumActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int i = (int) id;
        // A negative row id opens nothing; any other id is used directly as an index into the
        // activity's cards list, so ids must match list positions.
        if(i>-1) {
            Intent intent = new Intent(this.activity, VoiceCardDetailActivity.class);
            intent.putExtra("card_id", this.activity.cards.get(i).card_id);
            this.activity.startActivity(intent);
        }
    }
}

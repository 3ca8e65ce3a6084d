/*
 * Opens the bottom popup for a tapped grammar entry. It records the entry and its sentence id on
 * the activity, builds the popup on first use, dims the window, fills the title and detail texts,
 * and shows the favorite control in its add or remove form; the dismiss listener later restores
 * the window and clears the popup.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import cn.zalnera.CommonUtils;

import com.ralvelin.lanroza.R;

class UserGrammarItemClickListener implements AdapterView.OnItemClickListener {
    final UserGrammarActivity grammarActivity;

    UserGrammarItemClickListener(UserGrammarActivity grammarActivity) {
        this.grammarActivity = grammarActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, not the position, indexes grammars; a negative id is ignored.
        int pos = (int)id;

        if (pos > -1) {
            grammarActivity.selectedGrammar = grammarActivity.grammars.get(pos);
            grammarActivity.sentenceId = grammarActivity.selectedGrammar.sentence_id;

            if (grammarActivity.popupWindow == null) {
                grammarActivity.initPopupWindow();
            }

            // A tap while the popup is already showing updates the selection and sentence id but
            // not the texts on screen.
            if (grammarActivity.popupWindow != null && !grammarActivity.popupWindow.isShowing()) {
                grammarActivity.popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                CommonUtils.setWindowAlpha(0.8f, grammarActivity.getWindow());

                grammarActivity.popupSubtitle.setText(grammarActivity.selectedGrammar.grammar_title);
                grammarActivity.popupHint.setText(grammarActivity.selectedGrammar.grammar_detail);
                // flag must parse as an integer, or this throws; any value above 0 counts as
                // favored, e.g. "1" shows ic_heart_a with the remove label.
                int favored = Integer.parseInt(grammarActivity.selectedGrammar.flag);

                if (favored > 0) {
                    grammarActivity.favoriteIcon.setImageResource(R.drawable.ic_heart_a);
                    grammarActivity.favoriteLabel.setText(R.string.copy_remove_favorite);
                    grammarActivity.favoriteLabel.setTextColor(ContextCompat.getColor(grammarActivity, R.color.red_500));
                } else {
                    grammarActivity.favoriteIcon.setImageResource(R.drawable.ic_heart_b);
                    grammarActivity.favoriteLabel.setText(R.string.copy_add_favorite);
                    grammarActivity.favoriteLabel.setTextColor(ContextCompat.getColor(grammarActivity, R.color.light_surface));
                }

                grammarActivity.favoriteLayout.setTag(favored);
            }
        }
    }
}

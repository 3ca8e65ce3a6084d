/*
 * Turns each list item into a styled TextView tag inside the activity's tagLayout, and mirrors tag
 * selection into the activity's wordView. The activity supplies the context, the parent layout and
 * the target view.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

/**
 * Tag adapter for the word flow layout. onSelected highlights a tag and copies its
 * text to wordView; unSelected restores the plain colors and clears it.
 */
class CardToWordsTagAdapter extends TagAdapter {
    final CardToWordsActivity activity;

    CardToWordsTagAdapter(CardToWordsActivity cardToWordsActivity, List list) {
        super(list);
        this.activity = cardToWordsActivity;
    }

    @Override
    public View getView(FlowLayout flowLayout, int position, Object obj) {
        // With attachToRoot false the view stays detached for the caller to add, while tagLayout
        // only supplies the layout params.
        TextView textView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.item_album_tags_child, this.activity.tagLayout, false);
        textView.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.tag_bg_normal));
        textView.setTextSize(16.0f);
        // A null item skips setText, which leaves whatever text the layout defines.
        if (obj != null) {
            textView.setText(obj.toString());
        }
        return textView;
    }

    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        // The cast holds because the three-argument getView() always returns a TextView.
        TextView textView = (TextView) view;
        textView.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.theme_color));
        textView.setTextColor(ContextCompat.getColor(this.activity, R.color.light_surface));
        // Reads the text back from the view rather than from the list, so it is the same string
        // getView set.
        this.activity.wordView.setText(textView.getText());
    }

    @Override
    public void unSelected(int position, View view) {
        super.unSelected(position, view);
        TextView textView = (TextView) view;
        textView.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.tag_bg_normal));
        // getView sets no text color. A tag that was never selected keeps the layout's color,
        // while a deselected one turns highlight_blue.
        textView.setTextColor(ContextCompat.getColor(this.activity, R.color.highlight_blue));
        this.activity.wordView.setText("");
    }
}

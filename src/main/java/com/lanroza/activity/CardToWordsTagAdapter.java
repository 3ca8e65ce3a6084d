package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.List;

/**
 * Tag adapter for the word flow layout. One two-argument override highlights a tag and copies its
 * text to wordView; the other restores the plain colors and clears it.
 */
class CardToWordsTagAdapter extends com.zhy.view.flowlayout.a {
    final CardToWordsActivity activity;

    CardToWordsTagAdapter(CardToWordsActivity cardToWordsActivity, List list) {
        super(list);
        this.activity = cardToWordsActivity;
    }

    @Override
    public View a(FlowLayout flowLayout, int position, Object obj) {
        // Inflated with attachToRoot false, so the tag view is returned unattached and the flow
        // layout adds it.
        TextView textView = (TextView) LayoutInflater.from(this.activity).inflate(2131361921, this.activity.tagLayout, false);
        textView.setBackgroundColor(ContextCompat.getColor(this.activity, 2131034189));
        textView.setTextSize(16.0f);
        // A null item still gets an empty tag view, so positions stay aligned.
        if (obj != null) {
            textView.setText(obj.toString());
        }
        return textView;
    }

    @Override
    public void a(int position, View view) {
        super.a(position, view);
        // The cast holds because the three-argument a() always returns a TextView.
        TextView textView = (TextView) view;
        textView.setBackgroundColor(ContextCompat.getColor(this.activity, 2131034216));
        textView.setTextColor(ContextCompat.getColor(this.activity, 2131034285));
        this.activity.wordView.setText(textView.getText());
    }

    @Override
    public void b(int position, View view) {
        super.b(position, view);
        TextView textView = (TextView) view;
        textView.setBackgroundColor(ContextCompat.getColor(this.activity, 2131034189));
        textView.setTextColor(ContextCompat.getColor(this.activity, 2131034162));
        this.activity.wordView.setText("");
    }
}

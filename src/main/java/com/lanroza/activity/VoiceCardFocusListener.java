package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.ralvelin.lanroza.R;
import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.CommonUtils;

class VoiceCardFocusListener implements View.OnFocusChangeListener {
    final VoiceCardDetailActivity activity;

    VoiceCardFocusListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On focus the translation list collapses to zero height and the long-press hint is
            // hidden.
            int height = 0;
            ViewGroup.LayoutParams lp = activity.translationList.getLayoutParams();
            lp.height = height;
            activity.translationList.setLayoutParams(lp);

            SpannableBuilder builder2 = new SpannableBuilder();
            // Rebuilds the count label as "查看" plus its text with every "查看" removed, so repeated focus
            // never doubles the prefix.
            builder2.append(RequestFactory.createBuilder("查看").append(activity.allTransView.getText().toString().replace("查看", "")).toString(), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.color_green)));

            activity.allTransView.setText(builder2);
            activity.translateHeaderView.setVisibility(View.GONE);
        } else {
            // Losing focus hides the keyboard for the input.
            CommonUtils.hideKeyboard(activity, activity.translationInput);
        }
    }
}

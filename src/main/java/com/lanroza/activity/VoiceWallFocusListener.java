/*
 * On gaining focus, collapses the voice wall's translation list, recolors its header and hides the
 * hint icon; on losing focus, hides the keyboard for the translation input.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;
import com.ralvelin.lanroza.R;

class VoiceWallFocusListener implements View.OnFocusChangeListener {
    final VoiceWallActivity.VoiceWallState wallState;

    VoiceWallFocusListener(VoiceWallActivity.VoiceWallState wallState) {
        this.wallState = wallState;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ViewGroup.LayoutParams params = this.wallState.translationList.getLayoutParams();
            // Height 0 hides the rows while the list stays in the layout; setLayoutParams applies
            // the changed params.
            params.height = 0;
            this.wallState.translationList.setLayoutParams(params);
            SpannableBuilder sp = new SpannableBuilder();
            // The prefix is stripped before one is prepended, so focusing again does not add a
            // second copy to a header that already has it.
            String hintText = "查看" + this.wallState.translateHeaderView.getText().toString().replace("查看", "");
            sp.append(hintText, new ForegroundColorSpan(ContextCompat.getColor(this.wallState.context, R.color.theme_color)));
            this.wallState.translateHeaderView.setText(sp);
            this.wallState.hintIcon.setVisibility(View.GONE);
        } else {
            CommonUtils.hideKeyboard(this.wallState.context, this.wallState.translationInput);
        }
    }
}

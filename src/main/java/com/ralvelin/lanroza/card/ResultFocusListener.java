/*
 * Reacts to focus changes of the translation input box. On gaining focus, it collapses the
 * translation list, recolours the "查看" count label and hides the hint. On losing focus, it hides
 * the soft keyboard for translationInput.
 */
package com.ralvelin.lanroza.card;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.shadow.lib.R;

import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

// Listener，输入框获得焦点时，收起翻译列表并给“查看”文字着色，隐藏提示；输入框失去焦点时，隐藏键盘
class ResultFocusListener implements View.OnFocusChangeListener {
    final CardAdapter owner;

    /**
     * Create a ResultFocusListener instance.
     * @param outer outer CardAdapter instance.
     */
    ResultFocusListener(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // A height of 0 collapses the list while keeping it in the layout, and setLayoutParams
            // is needed so the new height takes effect.
            ViewGroup.LayoutParams lp = owner.translationList.getLayoutParams();
            lp.height = 0;
            owner.translationList.setLayoutParams(lp);

            SpannableBuilder sb = new SpannableBuilder();
            // Every "查看" is stripped from the current label and one is put back in front, so "查看5"
            // stays "查看5", now coloured mainColor as a whole.
            sb.append(
                RequestFactory.newBuilder("查看").append(
                    owner.transCountView.getText().toString().replace("查看",
                                                                              "")).
                    toString(),
                new ForegroundColorSpan(ContextCompat.getColor(owner.context, R.color.mainColor)));
            owner.transCountView.setText(sb);

            owner.hintView.setVisibility(View.GONE);
        } else {
            // The keyboard is hidden against translationInput, the field whose focus this listener
            // tracks.
            CommonUtils.hideKeyboard(owner.context, owner.translationInput);
        }
    }
}

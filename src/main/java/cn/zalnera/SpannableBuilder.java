/*
 * Adds span-aware appending to SpannableStringBuilder; the other append methods forward to
 * append(text, spans).
 */
package cn.zalnera;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * A SpannableStringBuilder that appends a piece of text together with the spans laid over it.
 */
public class SpannableBuilder extends SpannableStringBuilder {

    public SpannableBuilder append(CharSequence text, Object... spans) {
        // start is taken before appending, so each span covers exactly the new text;
        // EXCLUSIVE_EXCLUSIVE keeps text appended later outside the spans.
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableBuilder appendWithSpans(CharSequence text, Object... spans) {
        return append(text, spans);
    }

    public SpannableBuilder appendSpan(CharSequence text, Object span) {
        return append(text, span);
    }

    public SpannableBuilder appendStyled(CharSequence text, StyleSpan span) {
        return append(text, span);
    }

    public SpannableBuilder appendText(CharSequence text) {
        // Uses the inherited append, so no spans are set.
        append(text);
        return this;
    }
}

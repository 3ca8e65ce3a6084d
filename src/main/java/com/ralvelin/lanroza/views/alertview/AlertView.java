/*
 * Collects dialog settings in a Builder and turns them into a new platform AlertDialog on each
 * show. The constructor merges the destructive labels and then the other labels into one list, and
 * each label's index there is the position reported to the listener. show uses the button form
 * when the style is Alert with at most two labels, and a list otherwise. The cancel text, if any,
 * becomes the negative button, which reports -1.
 */
package com.ralvelin.lanroza.views.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A confirmation dialog (Style.Alert: title, message and up to two buttons beside cancel) or an
 * action sheet (Style.ActionSheet: a list of choices and cancel). Positions handed to the
 * OnItemClickListener: the destructive buttons first, then the others; cancel is -1.
 */
public class AlertView {
    public enum Style {
        ActionSheet,
        Alert
    }

    public static final int CANCELPOSITION = -1;

    private final Context context;
    private final Style style;
    private final String title;
    private final String message;
    private final String cancel;
    private final List<String> items = new ArrayList<>();
    private final OnItemClickListener onItemClickListener;

    private AlertView(Builder builder) {
        context = builder.context;
        // A builder with no style set yields Alert.
        style = builder.style == null ? Style.Alert : builder.style;
        title = builder.title;
        message = builder.message;
        cancel = builder.cancel;
        // Destructive labels take the lowest indices. With destructive {"Delete"} and others
        // {"Copy", "Move"}, the positions are 0, 1 and 2.
        if (builder.destructive != null) {
            items.addAll(Arrays.asList(builder.destructive));
        }
        if (builder.others != null) {
            items.addAll(Arrays.asList(builder.others));
        }
        onItemClickListener = builder.onItemClickListener;
    }

    /**
     * A position is reported only if a listener was given, and the AlertView itself is passed as
     * the first argument.
     */
    private void onItemClick(int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, position);
        }
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // An Alert with three or more labels falls through to the list branch, and its message is
        // then not set.
        if (style == Style.Alert && items.size() <= 2) {
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }
            if (items.size() > 0) {
                // Label 0 goes on the positive button and label 1 on the neutral one, each
                // reporting its own list index.
                builder.setPositiveButton(items.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onItemClick(0);
                    }
                });
            }
            if (items.size() > 1) {
                builder.setNeutralButton(items.get(1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onItemClick(1);
                    }
                });
            }
        } else {
            // The dialog's list positions match the indices of items, so which is passed on
            // unchanged.
            builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    onItemClick(which);
                }
            });
        }
        // With no cancel text there is no cancel button, so -1 is never reported.
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    onItemClick(CANCELPOSITION);
                }
            });
        }
        // The Builder's context is first used in this method, when the dialog is built and shown.
        builder.create().show();
    }

    /**
     * Each setter returns the builder for chaining. Fields that are never set stay null, and build
     * does no checks.
     */
    public static class Builder {
        private Context context;
        private Style style;
        private String title;
        private String message;
        private String cancel;
        private String[] destructive;
        private String[] others;
        private OnItemClickListener onItemClickListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}

/*
 * A clickable text span that, when tapped, builds an ACTION_VIEW intent for a web search on the
 * activity's talk-about string, so the system picks the app that opens it.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralvelin.lanroza.views.MyClickable;
import com.shadow.lib.R;

class WebSearchClickable extends MyClickable {
            WebSearchClickable(LearnStepsActivity activity, Context context, int color) {
                super(context, color);
                this.activity = activity;
            }

            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri searchUri = Uri.parse("https://www.baidu.com/s?wd=" + activity.getString(R
                        .string.text_user_talk_about));
                intent.setData(searchUri);
                activity.startActivity(intent);
            }

            /**
             * This field is kept apart from the context given to the parent; it supplies the
             * search string and starts the intent.
             */
            final LearnStepsActivity activity;
        }

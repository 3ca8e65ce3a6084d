/*
 * Shows an introductory help screen: a list whose header holds a block of tips with bold headings
 * and a tappable tip line led by a question-mark icon, followed by one row per intro step.
 * onCreate builds both header texts with SpannableBuilder, attaches the header to the list and
 * then sets the inner StepAdapter. The adapter reads the titleIds and contentIds arrays by
 * position. The back button finishes the activity through onClick.
 */
package com.lanroza.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.lanroza.utils.AppHelper;
import com.ralvelin.lanroza.views.CenterAlignImageSpan;
import cn.zalnera.SpannableBuilder;
import cn.zalnera.AppUtils;

/**
 * Registered as the back button's click listener, so its taps reach onClick below.
 */
public class LearnStepsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;

    /**
     * Header row inflated in onCreate and shown above the step rows; titleText and tipText are
     * looked up inside it.
     */
    private LinearLayout headerView;
    private TextView titleText;
    private TextView tipText;

    private ListView stepsList;
    private StepAdapter adapter;

    //标题id
    private int[] titleIds = new int[]{
        R.string.app_tip_app_intro_title1, R.string.app_tip_app_intro_title2, R.string.app_tip_app_intro_title3
    };

    //内容id
    private int[] contentIds = new int[]{
        R.string.app_tip_app_intro_content1, R.string.app_tip_app_intro_content3, R.string.app_tip_app_intro_content2
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learnsteps);
        AppHelper.setStatusBarColor2(LearnStepsActivity.this, Color.WHITE, 0);

        backButton = (ImageButton) findViewById(R.id.btn_title_back);
        backButton.setOnClickListener(this);

        stepsList = (ListView) findViewById(R.id.list_content);

        // Inflated with the list as parent but not attached, so the XML layout params are kept
        // while addHeaderView does the attaching.
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.view_step_header, stepsList, false);
        titleText = (TextView) headerView.findViewById(R.id.txt_steps_title);
        tipText = (TextView) headerView.findViewById(R.id.txt_steps_tip);

        // The title block alternates a bold heading with its plain body: one newline joins each
        // heading to its body, a blank line separates the pairs, and it ends with the bold intro
        // title that sits above the step rows.
        SpannableBuilder spannableBuilder = new SpannableBuilder();
        spannableBuilder.append(getString(R.string.learn_tip1), new StyleSpan(Typeface.BOLD));
        spannableBuilder.append("\n");
        spannableBuilder.append(getString(R.string.app_tip1_content));
        spannableBuilder.append("\n\n");
        spannableBuilder.append(getString(R.string.learn_tip2), new StyleSpan(Typeface.BOLD));
        spannableBuilder.append("\n");
        spannableBuilder.append(getString(R.string.app_tip2_content));
        spannableBuilder.append("\n\n");
        spannableBuilder.append(getString(R.string.app_tip_title), new StyleSpan(Typeface.BOLD));
        spannableBuilder.append("\n");
        spannableBuilder.append(getString(R.string.app_tip_content));
        spannableBuilder.append("\n\n");
        spannableBuilder.append(getString(R.string.app_tip_app_intro_title), new StyleSpan(Typeface.BOLD));

        titleText.setText(spannableBuilder);

        SpannableBuilder tipSpannableBuilder = new SpannableBuilder();
        // A leading space is added so the image span below has one character to cover; the rest of
        // the tip carries the clickable span in the app title colour.
        tipSpannableBuilder.append(" "+getString(R.string.app_tip), new WebSearchClickable(LearnStepsActivity.this, LearnStepsActivity.this, R.color.app_title_color));
        Drawable qDrawable = getResources().getDrawable(R.drawable.question_mark);
        // An ImageSpan needs bounds to take space, so the icon is sized to a 16 dp square,
        // converted to pixels for this screen.
        qDrawable.setBounds(0, 0, AppUtils.dpToPx(LearnStepsActivity.this, 16), AppUtils.dpToPx(LearnStepsActivity.this, 16));
        // the leading space of the tip is replaced by the question mark icon
        CenterAlignImageSpan questionImageSpan = new CenterAlignImageSpan(qDrawable);
        // The range 0 to 1 covers exactly that leading space; the inclusive start means text
        // inserted at index 0 would also take the icon.
        tipSpannableBuilder.setSpan(questionImageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tipText.setText(tipSpannableBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the clickable span.
        tipText.setMovementMethod(LinkMovementMethod.getInstance());

        adapter = new StepAdapter(LearnStepsActivity.this);
        // The header is added before setAdapter, as older ListView versions require, and sits
        // above adapter row 0.
        stepsList.addHeaderView(headerView);
        stepsList.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; other ids do nothing.
        switch (view.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
        }
    }

    /**
     * Feeds the intro steps to the list; each row shows a title, a description and a numbered
     * picture, all chosen by position in the outer arrays.
     */
    private class StepAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public StepAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count follows titleIds (three entries), so contentIds and the icon switch
            // must cover at least as many positions.
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; rows are built straight from the resource ids.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StepViewHolder holder;
            if (convertView == null) {
                // With a null parent the root's XML layout params are dropped; the holder sizes
                // the inner views explicitly instead.
                convertView = inflater.inflate(R.layout.view_step_item, null);
                holder = new StepViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (StepViewHolder) convertView.getTag();
            }

            // setText with an int loads the string resource; title and description use the same
            // index.
            holder.titleView.setText(titleIds[position]);
            holder.descView.setText(contentIds[position]);
            // Each of the three positions gets its own step picture; no default branch is needed
            // while the count stays at three.
            switch (position) {
                case 0:
                    holder.iconView.setImageResource(R.drawable.icon_one);
                    break;
                case 1:
                    holder.iconView.setImageResource(R.drawable.icon_two);
                    break;
                case 2:
                    holder.iconView.setImageResource(R.drawable.icon_three);
                    break;
            }
            return convertView;
        }

        /**
         * Caches a row's views on first inflation and sizes them from the screen width, so
         * recycled rows skip both the lookups and the size math.
         */
        protected class StepViewHolder {
            private TextView titleView;
            private TextView descView;
            private ImageView iconView;
            private LinearLayout container;

            public StepViewHolder(View view) {
                container = (LinearLayout) view.findViewById(R.id.learn_steps_lay);
                titleView = (TextView) view.findViewById(R.id.txt_learn_step_title);
                descView = (TextView) view.findViewById(R.id.txt_learn_step_desc);
                iconView = (ImageView) view.findViewById(R.id.icon_learn_step);
                ViewGroup.LayoutParams params = iconView.getLayoutParams();
                // Width is WytApplication.screenWidth less 24 dp; height keeps a 0.7/0.97 ratio,
                // e.g. a 970 px width gives 970 / 0.97 * 0.7 = 700 px, truncated by the int cast.
                params.width = WytApplication.screenWidth - AppUtils.dpToPx(context, 24);
                params.height = (int)(params.width / 0.97 * 0.7);
                iconView.setLayoutParams(params);

                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // The container uses the same width with a 0.3/0.97 ratio, so 970 px gives 300 px;
                // picture and container together are 1000 px tall, width / 0.97.
                layoutParams.width = WytApplication.screenWidth - AppUtils.dpToPx(context, 24);
                layoutParams.height = (int)(layoutParams.width / 0.97 * 0.3);
                container.setLayoutParams(layoutParams);
            }
        }
    }
}

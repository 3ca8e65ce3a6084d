// Stand-in for circledialog's BaseCircleDialog: the DialogFragment that shows what CircleDialog.Builder holds.
package com.mylhyl.circledialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class BaseCircleDialog extends DialogFragment {
    CircleDialog.Builder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CircleDialog.Builder b = builder;
        Context context = inflater.getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // A plain white box with default Android text rows, without circledialog's rounded
        // corners.
        root.setBackgroundColor(Color.WHITE);
        if (b.title != null) {
            TextView titleView = text(context, b.title, b.titleParams.textColor, b.titleParams.textSize, pad);
            root.addView(titleView);
        }
        if (b.subTitle != null) {
            TextView subView = new TextView(context);
            subView.setText(b.subTitle);
            subView.setBackgroundColor(b.subTitleParams.backgroundColor);
            root.addView(subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    b.subTitleParams.height > 0 ? b.subTitleParams.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (b.items != null) {
            List<?> list = b.items instanceof List ? (List<?>) b.items : Arrays.asList((Object[]) b.items);
            ListView listView = new ListView(context);
            listView.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, (List<Object>) list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    style(row, b.itemsParams.textColor, b.itemsParams.textSize);
                    row.setGravity(Gravity.CENTER);
                    return row;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    if (b.itemListener != null) {
                        b.itemListener.onItemClick(parent, view, position, id);
                    }
                }
            });
            root.addView(listView);
        }
        if (b.negative != null) {
            TextView button = text(context, b.negative, b.negativeParams.textColor, b.negativeParams.textSize, pad);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (b.negativeListener != null) {
                        b.negativeListener.onClick(v);
                    }
                }
            });
            root.addView(button);
        }
        return root;
    }

    private static TextView text(Context context, String text, int color, int size, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        style(view, color, size);
        return view;
    }

    private static void style(TextView view, int color, int size) {
        view.setTextColor(color);
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}

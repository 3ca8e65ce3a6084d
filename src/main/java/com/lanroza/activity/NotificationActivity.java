/*
 * Shows the user's notification messages, read from a local database, in a pull-to-refresh list,
 * and opens a course screen when a row's media block is tapped. onCreate builds the views, creates
 * the database helper and calls ContactManager.editContact for id "1" with "read". It then fills
 * the list through loadNotifications before the adapter is attached, so the adapter's first count
 * already sees the rows. The inner adapter reads the activity's notifications list and reuses its
 * requestParams and lastTimeline fields while binding each row. Tapping a media block posts its
 * course id and starts CourseDetailActivity when the reply's code is 0.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

public class NotificationActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private LinearLayout footerView;
    private DatabaseHelper loader;
    /**
     * Starts empty so the list is never null before loading; loadNotifications replaces it with
     * the query result, and getCount still guards against a null result.
     */
    private List<Map<String, Object>> notifications = new ArrayList<>();
    /**
     * Shared map: it first holds the query filter in loadNotifications, then getView overwrites it
     * with the row being bound.
     */
    private Map<String, Object> requestParams;
    /**
     * Scratch value for the time-stamp loop in getView; each pass sets it again at i == 0, so
     * nothing carries over between calls.
     */
    private long lastTimeline;
    PullToRefreshListView pullListView;
    private ListView listView;
    NotificationAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        backButton = (ImageButton)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(R.string.notifications);

        pullListView = (PullToRefreshListView)findViewById(R.id.advanced_list);
        listView = pullListView.getRefreshableView();

        LayoutInflater mInflater = getLayoutInflater();
        footerView = (LinearLayout) mInflater.inflate(R.layout.footer_notification_layout, listView, false);

        pullListView.setOnRefreshListener(new NotificationRefreshListener(this));

        // The helper must exist and its tables be created before loadNotifications on the next
        // lines queries it.
        if (loader == null) {
            loader = new DatabaseHelper(this,AppConfig2.dbName,null,1,AppConfig2.getMessageTableName());
            loader.createTables();
        }
        ContactManager.getInstance().editContact(this,"1",null,null,"read");
        loadNotifications();
        adapter = new NotificationAdapter(this);
        // The footer is added before setAdapter, so it is part of the list from the first layout.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
    }

    /**
     * Filters on from_uid 1 and to_uid the current user, and replaces the whole list; the adapter
     * only shows a later reload once it is notified of the change.
     */
    final void loadNotifications() {
        requestParams = new HashMap<>();
        requestParams.put("from_uid", 1);
        requestParams.put("to_uid", AppConfig2.userId);
        notifications = loader.selectSearch(requestParams,"from_uid","to_uid","timeline",1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    class NotificationAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;
        private Document document;
        private Element rootElement;

        public NotificationAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Rows come straight from the activity's list, so the count follows whatever
            // loadNotifications last stored.
            return notifications == null ? 0 : notifications.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read by index from notifications, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row gets its view lookups once and keeps them as its tag, and
            // recycled rows reuse them.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mms_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // From here requestParams is this row's map, not the query filter.
            requestParams = notifications.get(position);

            // The time stamp (ms) is shown only when it is at least a minute older than the last one
            // shown above it (rows come newest first, and in any order to getView).
            boolean shown = false;
            // Replays the rule from the top down to this row, so the result does not depend on the
            // order rows are bound; with timelines 600000, 570000, 530000 ms, row 0 is shown, row
            // 1 is hidden (570000 is not below 540000), and row 2 is shown (530000 < 540000).
            for (int i = 0; i <= position; i++) {
                // Parsed as a double and then cast, so a value stored in decimal or exponent form
                // still reads as whole ms.
                long timeline = (long) Double.parseDouble(notifications.get(i).get("timeline").toString());
                shown = i == 0 || timeline < lastTimeline - 60 * 1000;
                if (shown) {
                    lastTimeline = timeline;
                }
            }
            holder.timeView.setVisibility(shown ? View.VISIBLE : View.GONE);
            // The text is set even when hidden, so a recycled row never keeps another row's time.
            holder.timeView.setText(AppUtils.formatEpochString(requestParams.get("timeline").toString()));
            // A missing body becomes "", clearing text a recycled row may still hold.
            holder.bodyView.setText(requestParams.get("body") == null ? "" : requestParams.get("body").toString());

            // Rows with blank media hide the whole media block.
            if (requestParams.get("media") != null && !AppUtils.isBlank(requestParams.get("media").toString())) {
                holder.itemLayout.setVisibility(View.VISIBLE);
                // The media XML holds title, desc, content and courseid elements; the first of
                // each is read, a missing one reads as "".
                document = CommonUtils.parseXmlDocument(requestParams.get("media").toString());
                // rootElement is a shared field that element() reads, so it must be set before the
                // element calls below.
                rootElement = document.getDocumentElement();
                holder.titleView.setText(element("title"));
                holder.titleView.getPaint().setFakeBoldText(true);
                holder.descView.setText(element("desc"));
                holder.contentView.setText(element("content"));
                // The adapter itself handles the tap, and the tag carries the course id that
                // onClick reads.
                holder.itemLayout.setOnClickListener(this);
                holder.itemLayout.setTag(element("courseid"));
            } else {
                // A recycled row may still hold an old listener and tag, but a GONE block cannot
                // be tapped.
                holder.itemLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * getElementsByTagName matches at any depth under the root, not only direct children; the
         * first match wins.
         */
        private String element(String name) {
            return rootElement.getElementsByTagName(name).getLength() == 0 ? ""
                    : rootElement.getElementsByTagName(name).item(0).getTextContent();
        }

        @Override
        public void onClick(View itemView) {
            String courseId = itemView.getTag().toString();

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("course_id", courseId);
            FormBody body = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(body);
            requestBuilder.url(TextHelper.wrap("course"));
            Request request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            // The listener gets the raw reply text on success.
            RequestCallback requestCallback = new RequestCallback<>(new ResultListener() {
                @Override
                public void onReqSuccess(Object data) {
                    String dataString = (String)data;
                    if (!AppUtils.isBlank(dataString)) {
                        try {
                            // The type token supplies the generic JSONResult type so Gson can
                            // build data as that type.
                            Type type = new NotificationCourseDetailsTypeToken(this).getType();
                            Gson gson = new Gson();
                            JSONResult jsonResultResult = gson.fromJson(dataString, type);
                            // An empty JSON reply makes fromJson return null, and any nonzero code
                            // also opens nothing.
                            if(jsonResultResult != null && jsonResultResult.code ==0){
                                Intent requestIntent = new Intent(context, CourseDetailActivity.class);
                                // data must be Parcelable to travel in the intent under the
                                // "course" key.
                                requestIntent.putExtra("course", (Parcelable) jsonResultResult.data);
                                startActivity(requestIntent);
                            }
                        } catch (JsonParseException e) {
                            // Malformed JSON is printed and the tap does nothing further.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onReqFailed(Object errorMsg) {
                    String errorMessage = (String)errorMsg;
                }
            });

            call.enqueue(requestCallback);
        }

        /**
         * Holds the row's view lookups, found once in the constructor.
         */
        protected class ViewHolder {
            private TextView bodyView;
            private TextView timeView;
            private TextView titleView;
            private TextView contentView;
            private TextView descView;
            private LinearLayout itemLayout;

            public ViewHolder(View convertView) {
                timeView = (TextView)convertView.findViewById(R.id.time_stamp);
                bodyView = (TextView)convertView.findViewById(R.id.message_body);
                titleView = (TextView)convertView.findViewById(R.id.media_title);
                contentView = (TextView)convertView.findViewById(R.id.media_content);
                descView = (TextView)convertView.findViewById(R.id.media_desc);
                itemLayout = (LinearLayout)convertView.findViewById(R.id.media_wrapper);
            }
        }
    }
}

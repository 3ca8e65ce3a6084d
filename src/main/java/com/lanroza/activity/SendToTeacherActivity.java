/*
 * Shows the signed-in user's teachers, fetched by an asynchronous "user_teacher_list" request
 * built by RequestFactory with user_id and access_token form fields. A reply with code 0 and a
 * non-empty list replaces the teachers field, which the inner adapter reads on every refresh. Any
 * other outcome leaves the list empty, and a successful empty reply also shows a clickable empty
 * view. The header action and that empty view both open TeacherListActivity. A local broadcast
 * receiver registered in onCreate and removed in onDestroy calls onSessionRestart, which reloads
 * the list on the "USER_BUY_TEACHER" action. The intent extras choose the tip text shown at the
 * bottom.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UserTeacher;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;

import cn.zalnera.RequestFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's teachers and reloads them when the "com.ralvelin.lanroza.USER_BUY_TEACHER"
 * local broadcast arrives.
 */
public class SendToTeacherActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.ReceiverCallback
{

    private ImageButton backButton;

    private TextView tipView;

    private Button nextButton;

    private TextView actionView;

    private ListView teacherList;

    private RequestBody requestBody;

    private Request request;

    private TextView emptyView;

    /**
     * This and the next three fields are filled from intent extras in onCreate; recordAudio and
     * duration also pick the tip text.
     */
    String sentenceContent;

    String duration;

    String recordAudio;

    CourseDetails courseDetails;

    /**
     * Starts empty. loadTeachers clears it, and a successful reply replaces the reference, which
     * the adapter reads through this field.
     */
    List<UserTeacher> teachers = new ArrayList<>();

    /**
     * Scratch reference written by getView for each row.
     */
    UserTeacher currentTeacher;

    private TeacherAdapter teacherAdapter;

    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onCreate and unregistered in onDestroy, which keeps that pair balanced.
     */
    private WytBroadcastReceiver receiver;

    private Intent intent;

    /**
     * Extras are read and the receiver registered before the first load, so a broadcast arriving
     * afterwards triggers a reload.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to_teacher);
        recordAudio = getIntent().getStringExtra("record_audio");
        courseDetails = getIntent().getParcelableExtra("data");
        sentenceContent = getIntent().getStringExtra("sentence_content");
        duration = getIntent().getStringExtra("duration");

        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.USER_BUY_TEACHER");
        // A local broadcast, so only senders inside this app reach the receiver.
        broadcastManager.registerReceiver(receiver, intentFilter);

        backButton = (ImageButton) findViewById(R.id.left_image_button);
        backButton.setOnClickListener(this);

        nextButton = (Button) findViewById(R.id.right_button);
        // The header's right button is hidden, and right_text acts as the header action instead.
        nextButton.setVisibility(View.GONE);

        actionView = (TextView) findViewById(R.id.right_text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setBackgroundColor(ContextCompat.getColor(this, R.color.pink));
        actionView.setTextColor(ContextCompat.getColor(this, R.color.white));
        // The cast requires that the action view sits in a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, AppUtils.dpToPx(this, 16.0F), 0);
        actionView.setLayoutParams(params);
        actionView.setTextSize(18);
        actionView.setOnClickListener(this);
        actionView.setText(R.string.teacher_list_entry);

        tipView = (TextView) findViewById(R.id.bottom_text_view);
        // The text-send title shows only when both recordAudio and duration are blank; either one
        // being set gives the audio title.
        if(AppUtils.isBlank(recordAudio) && AppUtils.isBlank(duration))
        {
            tipView.setText(R.string.send_to_teacher_text_title);
        }
        else
        {
            tipView.setText(R.string.send_to_teacher_audio_title);
        }
        tipView.setTextSize(23);

        tipView.getPaint().setFakeBoldText(true);

        emptyView = (TextView) findViewById(R.id.empty_view);

        teacherList = (ListView) findViewById(R.id.teacher_list_view);
        teacherAdapter = new TeacherAdapter(this);
        teacherList.setAdapter(teacherAdapter);
        teacherList.setOnItemClickListener(new TeacherItemClickListener(this));

        loadTeachers();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.left_image_button:
                finish();
                break;
            // The empty view reaches this case only after a load returned no teachers, since only
            // that branch attaches this listener.
            case R.id.right_text:
            case R.id.empty_view:
                intent = new Intent(this, TeacherListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Reads the outer teachers field on every call, so replacing that list and calling
     * notifyDataSetChanged updates the rows.
     */
    private class TeacherAdapter extends BaseAdapter
    {
        private Context context;

        private LayoutInflater inflater;

        public TeacherAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero rows.
            return teachers == null ? 0 : teachers.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Returns null for every position; rows are built from teachers directly.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;
            if(convertView == null)
            {
                // Inflated with attachToRoot false, because the ListView attaches the row itself.
                convertView = inflater.inflate(R.layout.list_item_feedback_type, viewGroup, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            currentTeacher = teachers.get(i);

            viewHolder.nameView.setText(currentTeacher.nickname);

            viewHolder.nameView.getPaint().setFakeBoldText(true);

            if(!AppUtils.isBlank(currentTeacher.avatar))
            {
                // The tag holds the avatar url already loaded into this recycled view, so the
                // image is requested only when the url changes.
                if(viewHolder.avatarView.getTag() == null || !viewHolder.avatarView.getTag().equals(currentTeacher.avatar))
                {
                    ImageLoader.getInstance().displayImage(currentTeacher.avatar, viewHolder.avatarView);
                    viewHolder.avatarView.setTag(currentTeacher.avatar);
                }
            }
            else
            {
                // Clearing the tag makes a later row with an avatar load its image again into this
                // view.
                viewHolder.avatarView.setImageResource(R.drawable.user_avatar_default_icon);
                viewHolder.avatarView.setTag(null);
            }

            return convertView;
        }

        protected class ViewHolder
        {
            private RoundedImageView avatarView;

            private TextView nameView;

            public ViewHolder(View view)
            {
                avatarView = (RoundedImageView) view.findViewById(R.id.user_avatar_view);
                nameView = (TextView) view.findViewById(R.id.user_name_view);
            }
        }
    }

    /**
     * Reply listener of the teacher-list request.
     */
    abstract class TeacherListCallback implements ResultListener<String>
    {
    }

    /**
     * Clears the list first, so stale teachers disappear while the request is in flight.
     */
    private void loadTeachers()
    {
        teachers.clear();
        teacherAdapter.notifyDataSetChanged();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", AppConfig2.userId);
        formBuilder.add("access_token", AppConfig2.accessToken);
        requestBody = formBuilder.build();
        request = RequestFactory.buildRequest(new Request.Builder(), requestBody, "user_teacher_list");
        Call asyncCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        asyncCall.enqueue(new RequestCallback<String>(new TeacherListCallback()
        {
            @Override
            public void onReqSuccess(String result)
            {
                Log.d("SendToTeacher", "onReqSuccess: " + result);
                if(!AppUtils.isBlank(result))
                {
                    // The generic type passed to RequestFactory.fromJson comes from
                    // TeacherListToken.
                    JSONResult<List<UserTeacher>> jsonResult = (JSONResult<List<UserTeacher>>) RequestFactory.fromJson(result, new TeacherListToken(this).getType());
                    if(jsonResult != null)
                    {
                        // A non-zero code leaves the list empty and the empty view as it was.
                        if(jsonResult.code == 0)
                        {
                            if(jsonResult.data != null && jsonResult.data.size() > 0)
                            {
                                emptyView.setVisibility(View.GONE);
                                // Removes the empty view's click target once teachers exist.
                                emptyView.setOnClickListener(null);
                                teachers = jsonResult.data;
                                teacherAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                emptyView.setVisibility(View.VISIBLE);
                                emptyView.getPaint().setFakeBoldText(true);
                                emptyView.setOnClickListener(SendToTeacherActivity.this);
                            }
                        }
                    }
                }
            }

            // Failures are ignored; the list stays as cleared at the start of the load.
            @Override
            public void onReqFailed(String errorMsg)
            {
            }
        }));
    }

    /**
     * Broadcast callback; a null action is ignored, and only "USER_BUY_TEACHER" triggers a reload.
     */
    @Override
    public void onSessionRestart(Context appActivityBase, Intent data)
    {
        String action = data.getAction();
        if(action == null)
        {
            return;
        }
        switch(action)
        {
            case "com.ralvelin.lanroza.USER_BUY_TEACHER":
                loadTeachers();
                break;
        }
    }
}

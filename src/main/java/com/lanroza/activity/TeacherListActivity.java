/*
 * Shows a pull-to-refresh list of teachers, with a header and a footer, and loads them page by
 * page from the "teacher_list" request. onCreate wires the views and asks for page 1. loadTeachers
 * posts the user id, access token and page number; on a successful reply it parses the JSON into
 * the shared teachers list and resizes the footer. TeacherAdapter draws each entry from that list,
 * reusing rows through a view holder. Its click handlers open the photo viewer for an avatar or
 * the payment screen for a pay button, while isLoading, hasMore, currentPage and loadedPage carry
 * the paging state between requests.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Teacher;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

/**
 * <p>小老师列表</p>
 */
public class TeacherListActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private Button hideButton;
    private PullToRefreshListView pullToRefreshList;
    private ListView listView;
    private LinearLayout headerView;
    private TextView headerTitle;
    private LinearLayout footerView;
    private TeacherAdapter adapter;

    /**
     * Last page whose reply held at least one teacher. Requesting page 1 resets it to 0, so after
     * a refresh it stays 0 until data arrives.
     */
    int loadedPage = 0;
    private int currentPage = 1;                    // 加载数据
    /**
     * Set from the last successful reply: true only when that reply held 20 or more teachers. It
     * also decides whether the footer is shown.
     */
    boolean hasMore = false;                        // 是否有更多老师
    /**
     * Set true as soon as a request is built and set false when either reply callback runs.
     */
    boolean isLoading;                              // 是否正在加载中
    /**
     * Shared by the adapter and the request callback: a page 1 reply replaces its content, and
     * later pages append to it.
     */
    private List<Teacher> teachers = new ArrayList<>();

    private Intent intent;
    private Request request;
    private RequestBody formBody;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);

        backButton = (ImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        hideButton = (Button) findViewById(R.id.button_create);
        // Hidden because this screen gives the create button no click handler.
        hideButton.setVisibility(View.GONE);

        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.listview_teacher_list);
        // Header, footer and adapter are attached to the inner ListView, not to the
        // pull-to-refresh wrapper.
        listView = pullToRefreshList.getRefreshableView();
        headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.header_teacher_list, listView, false);
        headerTitle = (TextView) headerView.findViewById(R.id.text_listheader_title);
        headerTitle.getPaint().setFakeBoldText(true);

        TextView headerJobTextView = (TextView) headerView.findViewById(R.id.text_header_job);
        LinearLayout headerJobLayout = (LinearLayout) headerView.findViewById(R.id.layout_header_job);
        TextView headerDescriptionTextView = (TextView) headerView.findViewById(R.id.text_header_description);
        LinearLayout headerDescriptionLayout = (LinearLayout) headerView.findViewById(R.id.layout_header_description);
        TextView headerSubtitleTextView = (TextView) headerView.findViewById(R.id.text_header_subtitle);

        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_list_footer, listView, false);

        adapter = new TeacherAdapter(this);
        // Header and footer are added before setAdapter, as older platform versions require. The
        // ListView then wraps the adapter, so the positions that reach getView do not count the
        // header row.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new TeacherListScrollListener(this));
        // The first load asks for page 1, which also resets loadedPage.
        loadTeachers(1);
    }

    /**
     * <p>适配器</p>
     */
    private class TeacherAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;
        private Context context;
        private Teacher currentTeacher;
        private AvatarClickListener avatarClickListener;
        private SpannableBuilder descriptionBuilder;

        public TeacherAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Counts only teachers, because the ListView's wrapper supplies the header and footer
            // rows.
            return teachers == null ? 0 : teachers.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TeacherViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_teacher_list, viewGroup, false);
                holder = new TeacherViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (TeacherViewHolder) view.getTag();
            }

            // Rows index straight into teachers, so the list must not shrink between getCount and
            // drawing.
            currentTeacher = teachers.get(i);

            // 设置头像
            if (!AppUtils.isBlank(currentTeacher.tavatar)) {
                // The URL is kept as the image view's tag, so a recycled row already showing the
                // same picture is not reloaded; a different URL starts a new load.
                if (holder.avatar.getTag() == null || !holder.avatar.getTag().equals(currentTeacher.tavatar)) {
                    ImageLoader.getInstance().displayImage(currentTeacher.tavatar, holder.avatar);
                    holder.avatar.setTag(currentTeacher.tavatar);
                }
            } else if (!AppUtils.isBlank(currentTeacher.tavatar_large)) {
                if (holder.avatar.getTag() == null || !holder.avatar.getTag().equals(currentTeacher.tavatar_large)) {
                    ImageLoader.getInstance().displayImage(currentTeacher.tavatar_large, holder.avatar);
                    holder.avatar.setTag(currentTeacher.tavatar_large);
                }
            } else {
                // With no URL, any pending load for this recycled view is cancelled so it cannot
                // replace the default icon later. The tag is cleared so the next URL always loads.
                ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
                holder.avatar.setImageResource(R.drawable.user_avatar_default_icon);
                holder.avatar.setTag(null);
            }

            // A new listener is made on each bind and captures this row's teacher, since the view
            // may later be recycled for another teacher.
            avatarClickListener = new AvatarClickListener(currentTeacher);
            holder.avatar.setOnClickListener(avatarClickListener);

            // 设置昵称
            holder.nicknameView.setText(currentTeacher.nickname);
            holder.nicknameView.getPaint().setFakeBoldText(true);

            // 设置金额
            holder.priceView.setText(Html.fromHtml("&yen") + currentTeacher.service_price + "/年");

            // 设置描述
            if (AppUtils.isBlank(currentTeacher.job) || AppUtils.isBlank(currentTeacher.profile)
                    || AppUtils.isBlank(currentTeacher.service_tags)) {
                holder.tagsView.setVisibility(View.GONE);
            } else {
                holder.tagsView.setVisibility(View.VISIBLE);
                descriptionBuilder = new SpannableBuilder();
                descriptionBuilder.appendWithSpans(
                        currentTeacher.job,
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.course_list_title)),
                        new AbsoluteSizeSpan(AppUtils.spToPx(context, 13.0f)));
                descriptionBuilder.append("\n");
                descriptionBuilder.appendWithSpans(
                        currentTeacher.profile,
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.course_list_description)),
                        new AbsoluteSizeSpan(AppUtils.spToPx(context, 13.0f)));
                holder.tagsView.setText(descriptionBuilder);
            }
            // 续费时间
            if (AppUtils.isBlank(currentTeacher.end_date)) {
                holder.payButton.setText(R.string.pay_free);
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.payButton.setText(R.string.btn_renew);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(String.format(getString(R.string.teacher_expired_at), currentTeacher.end_date));
            }

            // On the user's own entry the button loses its listener and is dimmed. Other rows
            // restore both, because a recycled row keeps whatever state it had before.
            if (AppConfig2.userId.equals(currentTeacher.user_id)) {
                holder.payButton.setOnClickListener(null);
                holder.payButton.setAlpha(0.5f);
            } else {
                holder.payButton.setOnClickListener(this);
                holder.payButton.setAlpha(1f);
            }
            // The teacher rides on the button's tag, so the shared onClick can tell which row was
            // tapped.
            holder.payButton.setTag(currentTeacher);

            return view;
        }

        @Override
        public void onClick(View view) {
            // One adapter instance handles every pay button and reads the teacher back from the
            // tag set in getView.
            if (view.getId() == R.id.text_teacher_pay) {
                // Intent发送数据要求序列化实现Serializable/Parcelable
                Teacher teacher = (Teacher) view.getTag();
                intent = new Intent(context, PayActivity.class);
                intent.putExtra("pay_step", 6);
                intent.putExtra("pay_type", "teacher");
                intent.putExtra("data", teacher);
                startActivity(intent);
            }
        }

        class AvatarClickListener implements View.OnClickListener {

            Teacher teacher;
            String avatarUrl;

            public AvatarClickListener(Teacher teacher) {
                this.teacher = teacher;
            }

            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.img_teacher_avatar) {
                    // Here the large avatar comes first and the small one is the fallback, the
                    // reverse of the order used for display.
                    if (!AppUtils.isBlank(teacher.tavatar_large)) {
                        avatarUrl = teacher.tavatar_large;
                    } else if (!AppUtils.isBlank(teacher.tavatar)) {
                        avatarUrl = teacher.tavatar;
                    }
                    // Nothing opens when both URLs are blank.
                    if (!AppUtils.isBlank(avatarUrl)) {
                        intent = new Intent(context, OriginalPhotoActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("url", avatarUrl);
                        startActivity(intent);
                    }
                }
            }
        }

        protected class TeacherViewHolder {
            private RoundedImageView avatar;
            private TextView nicknameView;
            private TextView priceView;
            private TextView dateView;
            private TextView tagsView;
            private TextView payButton;

            public TeacherViewHolder(View view) {
                avatar = (RoundedImageView) view.findViewById(R.id.img_teacher_avatar);
                nicknameView = (TextView) view.findViewById(R.id.text_teacher_nickname);
                TextView infoView = (TextView) view.findViewById(R.id.text_teacher_info);
                priceView = (TextView) view.findViewById(R.id.text_teacher_price);
                tagsView = (TextView) view.findViewById(R.id.text_teacher_tags);
                payButton = (TextView) view.findViewById(R.id.text_teacher_pay);
                dateView = (TextView) view.findViewById(R.id.text_teacher_expired_date);
            }
        }
    }

    /**
     * Reply listener of the teacher-list request.
     */
    abstract class TeacherListCallback implements ResultListener {
    }

    /**
     * <p>加载数据【带有分页支持】</p>
     *
     * @param page 当前是哪一页
     */
    final void loadTeachers(final int page) {
        // Set before the request goes out and cleared in either callback.
        isLoading = true;
        currentPage = page;
        // Page 1 is a refresh: loadedPage drops to 0 here, but the list itself is cleared only
        // once a reply with code 0 arrives, so a failed refresh keeps the old rows.
        if (currentPage == 1) {
            loadedPage = 0;
        }

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("user_id", AppConfig2.userId);
        bodyBuilder.add("access_token", AppConfig2.accessToken);
        bodyBuilder.add("page", currentPage + "");
        formBody = bodyBuilder.build();
        request = RequestFactory.buildRequest(new Request.Builder(), formBody, "teacher_list");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback requestCallback = new RequestCallback<>(new TeacherListCallback() {
            @Override
            public void onReqFailed(Object response) {
                String body = (String) response;
                // A failed request only clears the loading flag; the list, the paging state and
                // the footer stay as they were.
                isLoading = false;
            }

            @Override
            public void onReqSuccess(Object response) {
                String body = (String) response;
                isLoading = false;
                if (!AppUtils.isBlank(body)) {
                    try {
                        Type type = new TeacherListTypeToken(this).getType();
                        JSONResult<List<Teacher>> result = new Gson().fromJson(body, type);
                        // Only code 0 changes the data. Any other code, or a null result, leaves
                        // teachers and hasMore untouched, yet the footer below is still refreshed.
                        if (null != result && result.code == 0) {
                            // Uses the captured page argument rather than the currentPage field.
                            if (page == 1) {
                                teachers.clear();
                            }
                            if (null != result.data) {
                                teachers.addAll(result.data);
                                // An empty page does not advance loadedPage.
                                if (result.data.size() > 0) {
                                    loadedPage = currentPage;
                                }
                                // A full page of 20 means more may follow: 20 items give true and
                                // 7 give false. When the last page is exactly full, one more
                                // request comes back empty and sets it false.
                                hasMore = !(result.data.size() < 20);
                            } else {
                                hasMore = false;
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    // Also runs after a parse error, using whichever hasMore was last set. The
                    // footer is shrunk to 1dp as well as hidden, or restored to 55dp when more
                    // pages remain.
                    ViewGroup.LayoutParams params = footerView.getLayoutParams();
                    if (hasMore) {
                        params.height = AppUtils.dpToPx(TeacherListActivity.this, 55.0f);
                        footerView.setVisibility(View.VISIBLE);
                    } else {
                        footerView.setVisibility(View.GONE);
                        params.height = AppUtils.dpToPx(TeacherListActivity.this, 1.0f);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        call.enqueue(requestCallback);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_back) {
            finish();
        }
    }
}

/*
 * Shows a two-tab course screen: the first tab is a catalogue of sections, each with a horizontal
 * row of course cards, and the second is the user's uploaded courses with a footer link. onCreate
 * wires the views, tab bar and adapters, then starts the first load. loadCourses posts form
 * requests through the shared OkHttp client, and the reply callbacks replace the courses or
 * uploadedCourses fields that the adapters read, then notify them. Picking a chip in the language
 * bar changes languageId and reloads only the catalogue. Tapping a cover or an uploaded row first
 * syncs that course with its stored copy through cacheCourse, then opens CourseDetailActivity with
 * it as the "course" extra.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnera.TextHelper;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.AppConfig;
import com.ralvelin.lanroza.model.Course;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.Languages;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.widget.DividerDecoration;
import com.ralvelin.lanroza.widget.TabEntity;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.zalnera.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.FormBody;

public class CourseListActivity extends AppCompatActivity
        implements View.OnClickListener, OnTabSelectListener, AdapterView.OnItemClickListener
{
    /**
     * Index of the catalogue tab, so the screen opens on the catalogue and currentTab starts
     * there.
     */
    private static final int defaultTab = 0;
    private ImageButton backButton;
    PullToRefreshListView courseListView;
    private PullToRefreshListView uploadedListView;
    private TextView linkView;
    private LinearLayout footerView;
    private CommonTabLayout tabLayout;
    private CourseSectionAdapter courseSectionAdapter;
    private CourseListAdapter uploadedAdapter;
    /**
     * requestBody and request are overwritten by each branch of loadCourses, so they only ever
     * hold the most recently built request.
     */
    private RequestBody requestBody;
    private Request request;
    /**
     * Replaced wholesale by a successful catalogue reply. CourseSectionAdapter reads this field on
     * every call, so reassigning it and notifying is enough to redraw.
     */
    private List<Course> courses = new ArrayList<>();
    /**
     * Exactly two titles, matching the two cases handled by showTab.
     */
    private String tabTitles[] = new String[2];
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private int currentTab = defaultTab;
    private List<CourseDetails> uploadedCourses = new ArrayList<>();
    private CourseDetails selectedCourse;
    private Intent detailIntent;
    private LinearLayout languageBar;
    private RecyclerView languageList;
    private LanguageAdapter languageAdapter;
    /**
     * Language sent with each catalogue request. It is compared with Languages.lang_id to
     * highlight the selected chip and with the language captured by an in-flight request.
     */
    private String languageId = "1";
    /**
     * Created and opened lazily by the first cacheCourse call, then reused for later taps.
     */
    private DatabaseHelper databaseHelper;
    /**
     * requestParams and paramList are scratch state that cacheCourse refills on every call.
     */
    private Map<String, Object> requestParams;
    private List<Map<String, Object>> paramList = new ArrayList<>();

    @Override
    public void onClick(View view)
    {
        // One handler serves both the back button and the footer link, told apart by view id.
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.link_view:
                Uri url = Uri.parse(getString(R.string.com_sites));
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // resolveActivity is checked first because startActivity with no matching app
                // would throw ActivityNotFoundException; a toast is shown instead.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    AppUtils.showToast(this, getString(R.string.no_browser), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        // Titles must be filled before the loop below turns them into tab entities.
        tabTitles[0] = getString(R.string.filed_order);
        tabTitles[1] = getString(R.string.uploaded_order);
        backButton = (ImageButton) findViewById(R.id.back_button);
        courseListView = (PullToRefreshListView) findViewById(R.id.course_list);
        backButton.setOnClickListener(this);
        tabLayout = (CommonTabLayout) findViewById(R.id.tab_layout);

        for (int i = 0; i < tabTitles.length; i++) {
            tabEntities.add(new TabEntity(tabTitles[i], 0, 0));
        }

        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(this);
        // This only moves the tab bar's indicator; which list is visible is set separately by
        // showTab further down.
        tabLayout.setCurrentTab(0);

        uploadedListView = (PullToRefreshListView) findViewById(R.id.uploaded_course_list);
        ListView uploadedCourseList = uploadedListView.getRefreshableView();
        // The footer is inflated against the refreshable ListView with attachToRoot false, so it
        // gets list layout params without being added yet.
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_links, uploadedCourseList, false);
        linkView = (TextView) footerView.findViewById(R.id.link_view);
        linkView.setOnClickListener(this);
        languageBar = (LinearLayout) findViewById(R.id.language_bar);
        languageList = (RecyclerView) findViewById(R.id.language_list);
        languageAdapter = new LanguageAdapter(this);
        languageList.setAdapter(languageAdapter);
        languageList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        // Runs before the adapters exist. That works because currentTab is 0 here, and branch 0
        // only changes visibility and sends no request.
        showTab(currentTab);
        uploadedAdapter = new CourseListAdapter(this);
        // The footer is added before setAdapter, the order ListView required before API 19.
        uploadedCourseList.addFooterView(footerView);
        uploadedCourseList.setFooterDividersEnabled(false);
        uploadedListView.setAdapter(uploadedAdapter);
        uploadedListView.setOnItemClickListener(this);
        uploadedListView.setOnRefreshListener(new CourseListPullDownListener(this));
        courseSectionAdapter = new CourseSectionAdapter(this);
        courseListView.setAdapter(courseSectionAdapter);
        // Both flags set, so both the uploaded list and the catalogue are requested at startup.
        loadCourses(1, 1);
        courseListView.setOnRefreshListener(new CourseListPullUpListener(this));
    }

    // Tab 0 shows the course catalogue, tab 1 the uploaded courses
    private void showTab(int tab)
    {
        switch (tab) {
            case 0:
                // INVISIBLE rather than GONE keeps the hidden list's layout space while the other
                // list is shown.
                uploadedListView.setVisibility(View.INVISIBLE);
                courseListView.setVisibility(View.VISIBLE);
                // The language bar appears only when the config holds more than one language. A
                // null config, a null list or a single language all hide it.
                if (AppConfig.getAppConfig() != null && AppConfig.getAppConfig().getLanguages() != null) {
                    if (AppConfig.getAppConfig().getLanguages().size() > 1) {
                        languageBar.setVisibility(View.VISIBLE);
                    } else {
                        languageBar.setVisibility(View.GONE);
                    }
                } else {
                    languageBar.setVisibility(View.GONE);
                }
                break;
            case 1:
                uploadedListView.setVisibility(View.VISIBLE);
                courseListView.setVisibility(View.INVISIBLE);
                languageBar.setVisibility(View.GONE);
                // Switching to the uploaded tab reloads that list, and because ctype is also 1 it
                // refetches the catalogue too.
                loadCourses(1, 1);
                break;
        }
    }

    // mode 1 reloads the uploaded courses, ctype 1 reloads the catalogue for the selected language
    final void loadCourses(int mode, final int ctype)
    {
        // The two branches are independent: (1, 1) sends two requests, while the language chips
        // call (0, 1) to refresh only the catalogue.
        if (mode == 1) {
            User.getCurrentUser();
            FormBody.Builder formBuilder = new FormBody.Builder();
            // User id and access token come from static fields on AppConfig2 and are sent as form
            // fields.
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.accessToken);
            requestBody = formBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(TextHelper.wrap("course_uploaded_list"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback rc = new RequestCallback<>(new CourseDetailsCallback()
            {
                @Override
                public void onReqSuccess(Object o)
                {
                    String result = (String) o;
                    if (!AppUtils.isBlank(result)) {
                        try {
                            // The type token gives Gson the full generic type, so data is parsed
                            // as a list of CourseDetails rather than raw maps.
                            Type type = new CourseDetailsListTypeToken(this).getType();
                            Gson gson = new Gson();
                            JSONResult jsonResult = gson.fromJson(result, type);
                            // Only code 0 with non-null data replaces the list. Any other code or
                            // a parse error keeps the previous uploadedCourses.
                            if (jsonResult != null && jsonResult.code == 0) {
                                if (jsonResult.data != null) {
                                    uploadedCourses = (List<CourseDetails>) jsonResult.data;
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        uploadedAdapter.notifyDataSetChanged();
                    }
                    // Called on every path, including a blank body, a parse error or onReqFailed,
                    // so the pull-to-refresh indicator always stops.
                    uploadedListView.onRefreshComplete();
                }

                @Override
                public void onReqFailed(Object o)
                {
                    String result = (String) o;
                    uploadedListView.onRefreshComplete();
                }
            });
            call.enqueue(rc);
        }

        if (ctype == 1) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            // The language is captured at send time. If the user taps "2" while a request for "1"
            // is pending, the check below drops the late "1" reply so it cannot overwrite the
            // newer selection.
            final String requestLang = languageId;
            formBuilder.add("lang", requestLang);
            requestBody = formBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(TextHelper.wrap("course_list"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback rc = new RequestCallback<>(new CourseListCallback()
            {
                @Override
                public void onReqSuccess(Object o)
                {
                    String result = (String) o;
                    if (!AppUtils.isBlank(result)) {
                        try {
                            Type type = new CourseListTypeToken(this).getType();
                            Gson gson = new Gson();
                            JSONResult jsonResult = gson.fromJson(result, type);
                            if (jsonResult != null && jsonResult.code == 0 && requestLang.equals(languageId)) {
                                if (jsonResult.data != null) {
                                    courses = (List<Course>) jsonResult.data;
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Notifies even after a blank or unparsable reply, which simply redraws the
                    // current courses.
                    courseSectionAdapter.notifyDataSetChanged();
                    Handler handler = new Handler();
                    // The refresh runnable is posted 300 ms later on both the success and the
                    // failure path.
                    handler.postDelayed(new CourseListRefreshRunnable(this), 300);
                }

                @Override
                public void onReqFailed(Object o)
                {
                    String result = (String) o;
                    new Handler().postDelayed(new CourseListRefreshRunnable(this), 300);
                }
            });
            call.enqueue(rc);
        }
    }

    /**
     * Reply listener of the uploaded-courses request.
     */
    abstract class CourseDetailsCallback implements ResultListener
    {
    }

    /**
     * Reply listener of the catalogue request; activity lets the delayed refresh reach the list.
     */
    abstract class CourseListCallback implements ResultListener
    {
        final CourseListActivity activity = CourseListActivity.this;
    }

    /**
     * One row per Course in courses: a title with an optional price or VIP icon, and a horizontal
     * RecyclerView of that course's CourseDetails.
     */
    private class CourseSectionAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private DividerDecoration divider;
        private Drawable icon;
        private CourseDetailsAdapter detailAdapter;

        public CourseSectionAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            int color = ContextCompat.getColor(context, R.color.divider_color);
            // A single 12 dp divider is built once and shared by every row's inner list.
            divider = new DividerDecoration(0,
                    AppUtils.dpToPx(this.context, 12f), color);
        }

        @Override
        public int getCount()
        {
            return courses == null ? 0 : courses.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Rows are looked up by position in courses inside getView instead of through this
            // method.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Classic holder pattern: inflate and look up views only when no recycled row is
            // passed in.
            SectionHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.course_sections, viewGroup, false);
                holder = new SectionHolder();
                holder.titleView = (TextView) view.findViewById(R.id.section_title);
                holder.detailList = (RecyclerView) view.findViewById(R.id.detail_list);
                view.setTag(holder);
            } else {
                holder = (SectionHolder) view.getTag();
            }
            Course course = courses.get(i);
            holder.titleView.setText(course.cname);

            // A positive ctype picks the icon: "1" uses the cost icon and "2" uses the VIP icon.
            // Null or zero takes the else branch.
            if (course.ctype != null && Integer.parseInt(course.ctype) > 0) {
                if (course.ctype.equals("1")) {
                    icon = context.getResources().getDrawable(R.drawable.icon_cost);
                } else if (course.ctype.equals("2")) {
                    icon = context.getResources().getDrawable(R.drawable.icon_vip);
                }

                // setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size
                // is applied first.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                holder.titleView.setCompoundDrawables(null, null, icon, null);
                holder.titleView.setCompoundDrawablePadding(AppUtils.spToPx(context, 6f));
            } else {
                // Clearing the icon matters because a recycled row may still show the icon from a
                // paid section.
                holder.titleView.setCompoundDrawables(null, null, null, null);
            }

            // A new horizontal layout manager is set on every bind, so each reused list starts
            // with its own layout state.
            holder.detailList.setLayoutManager(new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false));

            // The tag marks lists that already carry the divider decoration
            if (holder.detailList.getTag() == null) {
                holder.detailList.addItemDecoration(divider);
                holder.detailList.setTag(true);
            }

            // -1 is MATCH_PARENT for the width; the height is fixed at 214 dp, converted to
            // pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                    AppUtils.dpToPx(context, 214f));
            holder.detailList.setLayoutParams(params);
            // A fresh adapter is built per bind over this course's inner courses list; a null list
            // shows zero cards.
            detailAdapter = new CourseDetailsAdapter(context, course.courses);
            // Stable ids rely on getItemId returning the position.
            detailAdapter.setHasStableIds(true);
            holder.detailList.setAdapter(detailAdapter);
            return view;
        }

        final class SectionHolder
        {
            private TextView titleView;
            private RecyclerView detailList;
        }
    }

    /**
     * Binds one card per CourseDetails, with a cover image and stacked text. The adapter itself is
     * the click listener for every cover.
     */
    private class CourseDetailsAdapter extends RecyclerView.Adapter implements View.OnClickListener
    {
        private Context context;
        private List<CourseDetails> courses;

        public CourseDetailsAdapter(Context context, List<CourseDetails> courses)
        {
            Map<String, Object> paramMap = new HashMap<>();
            this.context = context;
            this.courses = courses;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_details_item, parent, false);
            RecyclerView.ViewHolder holder = new CourseDetailsHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            CourseDetailsHolder courseHolder = (CourseDetailsHolder) holder;
            CourseDetails course = courses.get(position);
            SpannableBuilder builder = new SpannableBuilder();

            // Text is built line by line: the name at 12 dp in the darker colour, then the alias
            // at 10 dp on a new line, then the price or VIP tag.
            if (!AppUtils.isBlank(course.name)) {
                builder.appendWithSpans(course.name, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_333333)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 12f)));
            }

            if (!AppUtils.isBlank(course.name_alias)) {
                builder.append("\n");
                builder.appendWithSpans(course.name_alias, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_555555)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10f)));
            }

            // The price line appears only when product_price parses above zero. For example,
            // "19.9" shows the yen sign followed by 19.9, while "0" falls through to the VIP
            // check.
            if (!AppUtils.isBlank(course.product_price) && Double.valueOf(course.product_price) > 0) {
                builder.append("\n");
                builder.appendWithSpans(Html.fromHtml("&yen") + course.product_price, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme_color)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10f)));
            } else if (!AppUtils.isBlank(course.is_vip) && course.is_vip.equals("1")) {
                builder.append("\n");
                builder.appendWithSpans("VIP", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme_color)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10f)));
            }

            courseHolder.infoView.setText(builder);
            ImageLoader.getInstance().displayImage(course.cover, courseHolder.coverView);
            courseHolder.coverView.setOnClickListener(this);
            // The tag carries the bound CourseDetails so onClick can tell which card was tapped.
            courseHolder.coverView.setTag(course);
        }

        @Override
        public int getItemCount()
        {
            return courses == null ? 0 : courses.size();
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        private class CourseDetailsHolder extends RecyclerView.ViewHolder
        {
            private ImageView coverView;
            private TextView infoView;

            public CourseDetailsHolder(View view)
            {
                super(view);
                coverView = (ImageView) view.findViewById(R.id.cover_image);
                infoView = (TextView) view.findViewById(R.id.info_view);
            }
        }

        @Override
        public void onClick(View view)
        {
            // The course comes from the tapped cover's tag. cacheCourse runs before putExtra, so
            // the extra carries the vmode read from storage.
            selectedCourse = (CourseDetails) view.getTag();
            cacheCourse(selectedCourse);
            detailIntent = new Intent(context, CourseDetailActivity.class);
            // This putExtra compiles only because CourseDetails is Serializable or Parcelable.
            detailIntent.putExtra("course", selectedCourse);
            startActivity(detailIntent);

        }
    }

    // Updates the locally stored copy of a course that is already saved, keeping its stored vmode
    private void cacheCourse(CourseDetails course)
    {
        // The helper is opened once and kept for the life of the activity.
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(CourseListActivity.this, AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
            databaseHelper.openDatabase();
        }
        requestParams = new HashMap<>();
        requestParams.put("course_id", course.course_id);
        // Fetches stored rows matching this course_id. The update below happens only if at least
        // one row comes back, so courses that were never stored are not inserted here.
        paramList = databaseHelper.selectTwoFields(requestParams, "course_id", null);
        if (paramList != null && paramList.size() > 0) {
            // The stored vmode goes through Float.parseFloat and an int cast, so "2" and "2.0"
            // both give 2; a missing value gives 0. The result is written back onto the course
            // object.
            course.vmode = paramList.get(0).get("vmode") != null ? (int) Float.parseFloat(paramList.get(0).get("vmode").toString()) : 0;
            requestParams = new HashMap<>();
            requestParams.put("course_id", course.course_id);
            requestParams.put("category_id", course.category_id);
            requestParams.put("lang", course.lang);
            requestParams.put("level", course.level);
            requestParams.put("name", course.name);
            requestParams.put("name_alias", course.name_alias);
            requestParams.put("cover", course.cover);
            requestParams.put("cname", course.cname);
            requestParams.put("nickname", course.nickname);
            requestParams.put("remark", course.remark);
            requestParams.put("vmode", course.vmode);
            requestParams.put("editor", course.editor);
            // Overwrites the stored row keyed by course_id with the fresh server fields while
            // keeping vmode from storage.
            databaseHelper.updateRow(requestParams, "course_id");
        }
    }

    @Override
    public void onTabSelect(int i)
    {
        // Remembers the tab so showTab shows the matching list and language bar.
        currentTab = i;
        showTab(currentTab);
    }

    /**
     * Re-tapping the current tab intentionally does nothing.
     */
    @Override
    public void onTabReselect(int i)
    {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Uses the row id, not the position. CourseListAdapter returns the data index as the id,
        // while ListView's header and footer wrapping reports -1 for extra views, so the check
        // below ignores taps on the footer link.
        int pos = (int) l;

        if (pos > -1) {
            selectedCourse = uploadedCourses.get(pos);
            cacheCourse(selectedCourse);
            Intent detailIntent = new Intent(this, CourseDetailActivity.class);
            detailIntent.putExtra("course", selectedCourse);
            startActivity(detailIntent);
        }
    }

    private class LanguageHolder extends RecyclerView.ViewHolder
    {
        private TextView nameView;

        public LanguageHolder(View itemView)
        {
            super(itemView);
            nameView = itemView.findViewById(R.id.name_view);
        }
    }

    /**
     * Chips for every entry in AppConfig's language list, read straight from the config on each
     * bind and count.
     */
    private class LanguageAdapter extends RecyclerView.Adapter implements View.OnClickListener
    {
        private Context context;

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, parent, false);
            RecyclerView.ViewHolder holder = new LanguageHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            LanguageHolder languageHolder = (LanguageHolder) holder;
            Languages languages = AppConfig.getAppConfig().getLanguages().get(position);
            languageHolder.nameView.setText(languages.name);

            // The chip whose lang_id equals languageId is drawn bold in the theme colour on the
            // dotted background; all others are normal weight on the solid style.
            if (languageId.equals(languages.lang_id)) {
                languageHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                languageHolder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                languageHolder.nameView.setBackgroundResource(R.drawable.dotted_button_style);
            } else {
                languageHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.color_555555));
                languageHolder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                languageHolder.nameView.setBackgroundResource(R.drawable.solid_button_style);
            }

            languageHolder.nameView.setOnClickListener(this);
            // The tag holds the language id that onClick reads back.
            languageHolder.nameView.setTag(languages.lang_id);
        }

        @Override
        public int getItemCount()
        {
            return AppConfig.getAppConfig().getLanguages().size();
        }

        public LanguageAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.name_view) {
                // Stores the chosen id, redraws all chips so the highlight moves, then reloads
                // only the catalogue for that language.
                languageId = (String) v.getTag();
                languageAdapter.notifyDataSetChanged();
                loadCourses(0, 1);
            }
        }
    }

    /**
     * Rows for uploadedCourses, each showing a cover, a bold name with its alias, a lesson count
     * and a public or non-public status.
     */
    private class CourseListAdapter extends BaseAdapter
    {

        private Context context;
        private LayoutInflater inflater;

        public CourseListAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount()
        {
            return uploadedCourses == null ? 0 : uploadedCourses.size();
        }

        @Override
        public Object getItem(int i)
        {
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
            ItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.course_list_item, viewGroup, false);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            CourseDetails course = uploadedCourses.get(i);
            SpannableBuilder builder = new SpannableBuilder();

            // Name at 18 sp bold in the dark colour, then the alias at 14 sp on the next line.
            builder.appendWithSpans(course.name, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_333333)),
                    new AbsoluteSizeSpan(AppUtils.spToPx(context, 18f)), new StyleSpan(Typeface.BOLD));
            builder.append("\n");
            builder.appendWithSpans(course.name_alias, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_555555)),
                    new AbsoluteSizeSpan(AppUtils.spToPx(context, 14f)));

            holder.titleView.setText(builder);
            holder.numberView.setText(course.number + "课");
            // The tag holds the cover URL already shown, so an unchanged cover is not reloaded
            if (!AppUtils.isBlank(course.cover) && (holder.cover.getTag() == null || !holder.cover.getTag().equals(course.cover))) {
                ImageLoader.getInstance().displayImage(course.cover, holder.cover);
            } else if (AppUtils.isBlank(course.cover)) {
                ImageLoader.getInstance().cancelDisplayTask(holder.cover);
                holder.cover.setImageResource(R.drawable.placeholder);
            }
            // Stored on every bind so the next bind can compare against the cover URL now shown.
            holder.cover.setTag(course.cover);

            // is_open equal to 1 shows the public label; any other value shows the other status
            // string.
            if (course.is_open == 1) {
                holder.statusView.setText(R.string.public_course);
            } else {
                holder.statusView.setText(R.string.index_course);
            }

            return convertView;
        }

        protected class ItemHolder
        {
            private RoundedImageView cover;
            private TextView titleView;
            private TextView numberView;
            private TextView statusView;

            /**
             * Looks up the four row views once per inflated row, so recycled rows skip
             * findViewById.
             */
            public ItemHolder(View itemView)
            {
                cover = (RoundedImageView) itemView.findViewById(R.id.cover_view);
                titleView = (TextView) itemView.findViewById(R.id.title_view);
                numberView = (TextView) itemView.findViewById(R.id.number_view);
                statusView = (TextView) itemView.findViewById(R.id.status_view);
            }
        }
    }
}

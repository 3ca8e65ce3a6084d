/*
 * Shows the user's locally stored courses as swipeable cards in a ViewPager, with one extra
 * trailing page for adding a course, plus a voice-wall entry with a card-creation guide and a
 * learn button. onViewCreated registers a local broadcast receiver, opens the database, fills
 * courses through loadCourses, sizes the pager, indicator and guide views from the screen
 * dimensions, then builds CoursePagerAdapter. Broadcasts come back through onSessionRestart, which
 * either reloads the list and rebuilds the adapter or refreshes the guide. The adapter reads the
 * fragment's courses, pageHeight and placeCount and writes visibleCount and selectedPosition, so
 * courses must be loaded before any adapter is constructed.
 */
package com.ralvelin.lanroza.course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.TextHelper;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import com.lanroza.activity.CourseDetailActivity;
import com.lanroza.activity.CourseListActivity;
import com.lanroza.activity.CourseSettingActivity;
import com.lanroza.activity.HomeActivity;
import com.lanroza.activity.LearnStepsActivity;
import com.lanroza.activity.OpenVoiceCardActivity;
import com.lanroza.activity.VoiceWallActivity;
import com.lanroza.activity.WytApplication;
import com.lanroza.activity.WytBroadcastReceiver;
import com.ralvelin.lanroza.model.AppConfig;
import com.ralvelin.lanroza.model.CourseDetails;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvelin.lanroza.R;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * Main course view
 * */
public class CourseFragment extends Fragment implements WytBroadcastReceiver.SessionRestartListener, View.OnClickListener {

    private ViewPager viewPager;

    private CircleIndicator pageIndicator;

    private LinearLayout addCourseLayout;

    /**
     * Replaced by a new instance on every course-related broadcast, so it must not be cached
     * elsewhere across reloads.
     */
    private CoursePagerAdapter pagerAdapter;

    private LinearLayout voiceWallLayout;

    private TextView learnButton;

    /**
     * Found in onViewCreated; updateGuide starts orbit animations on this view and the right-hand
     * one once a card was posted today.
     */
    private View cardLeftView;

    private View cardRightView;


    private ImageView guideImage;

    /**
     * Holds whichever hint animation updateGuide last started on guideImage.
     */
    private Animation guideAnimation;

    /**
     * Created once in onViewCreated, and only when a database name is configured; loadCourses
     * silently does nothing while it is null.
     */
    private DatabaseHelper dbHelper;

    /**
     * Shared with the pager adapter, which indexes it by page position; loadCourses only appends,
     * so every caller clears it first to avoid duplicates.
     */
    private ArrayList<CourseDetails> courses = new ArrayList<>();

    /**
     * Raw rows from the last query; reassigned on each load, and only used to build courses.
     */
    private List<Map<String, Object>> courseRows = new ArrayList<>();

    private WytBroadcastReceiver receiver;

    private LocalBroadcastManager broadcastManager;

    private User currentUser;

    /**
     * Pixel height given to the ViewPager; the adapter sizes each card's text block from it.
     */
    private int pageHeight;

    /**
     * Cap on how many course pages are shown; the adapter overwrites this default with the stored
     * "unplace" preference when a user id is set.
     */
    private int placeCount = 5;

    /**
     * Number of course pages built by the latest adapter, never more than placeCount.
     */
    private int visibleCount;

    /**
     * Page to return to after a reload; set when a course card or its settings button is tapped.
     */
    private int selectedPosition = 0;

    /**
     * Runs only when a database name is configured and dbHelper exists; rows come back ordered by
     * the sort column descending, and each becomes one CourseDetails appended to courses.
     */
    private void loadCourses(){
        if (!AppUtils.isBlank(AppConfig2.dbName) && dbHelper != null){
            HashMap<String, Object> params = new HashMap<>();
            courseRows = dbHelper.selectSearch(params, null, null, "sort DESC ", 0);
            if (courseRows != null && courseRows.size() > 0){
                for (int i = 0; i < courseRows.size(); i++){
                    Map<String, Object> course = courseRows.get(i);
                    CourseDetails courseDetails = new CourseDetails();
                    // These columns are read with toString() directly and must be present in every
                    // row; only nickname, remark, vmode, paid and is_vip have defaults.
                    courseDetails.course_id = course.get("course_id").toString();
                    courseDetails.category_id = course.get("category_id").toString();
                    courseDetails.sort = course.get("sort").toString();
                    courseDetails.lang = course.get("lang").toString();
                    courseDetails.level = course.get("level").toString();
                    courseDetails.name = course.get("name").toString();
                    courseDetails.name_alias = course.get("name_alias").toString();
                    courseDetails.cname = course.get("cname").toString();
                    courseDetails.cover = course.get("cover").toString();
                    courseDetails.start_time = course.get("start_time").toString();
                    courseDetails.last_play = course.get("last_play").toString();
                    courseDetails.upload = course.get("upload").toString();
                    courseDetails.total = course.get("total").toString();
                    // Missing optional columns fall back to "0" or an empty string rather than
                    // failing.
                    courseDetails.is_vip = course.get("is_vip") == null ? "0" : course.get("is_vip").toString();
                    courseDetails.nickname = course.get("nickname") == null ? "" : course.get("nickname").toString();
                    courseDetails.remark = course.get("remark") == null ? "" : course.get("remark").toString();
                    // vmode may be stored as a decimal string, so it is parsed as a float and
                    // truncated; for example "2.0" becomes 2 and "2.9" also becomes 2.
                    courseDetails.vmode = course.get("vmode") == null ? 0 : (int) Float.parseFloat(course.get("vmode").toString());
                    courseDetails.paid = course.get("paid") == null ? "0" : course.get("paid").toString();
                    courses.add(courseDetails);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onSessionRestart(Context context, Intent intent){
        // Five course actions rebuild the pager from a fresh query; three card actions only
        // refresh the guide. USER_LOGIN is registered but has no case here, so it is ignored by
        // this method.
        switch (intent.getAction()){
            case "com.ralvelin.lanroza.ADD_COURSE":
            case "com.ralvelin.lanroza.UPDATE_COURSE_SORT":
            case "com.ralvelin.lanroza.UPDATE_COURSE_DETAIL":
            case "com.ralvelin.lanroza.UPDATE_COURSE_TOTAL":
            case "com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT":
                // Cleared first because loadCourses appends.
                courses.clear();
                loadCourses();
                // A new adapter is built instead of notifying the old one, because the adapter
                // inflates its page list only in its constructor and re-reads placeCount there.
                pagerAdapter = new CoursePagerAdapter(getActivity());
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
                // Returns to the page the user last opened or configured, instead of jumping back
                // to the first card.
                viewPager.setCurrentItem(selectedPosition);
                break;
            case "com.ralvelin.lanroza.CREATE_CARD_OK":
            case "com.ralvelin.lanroza.CLICK_CARD_GUIDE":
            case "com.ralvelin.lanroza.COURSE_FRAGMENT_ANIM":
                updateGuide();
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateGuide(){
        ViewGroup.LayoutParams guideParams = guideImage.getLayoutParams();
        // Does nothing without a logged-in user id or while detached from an activity.
        if (!AppUtils.isBlank(AppConfig2.userId) && getActivity() != null){
            // Preferences are kept per user in a file named after the user id, opened in mode 0
            // (private).
            SharedPreferences preferences = getActivity().getSharedPreferences(AppConfig2.userId + "_user_info", 0);
            int firstCard = preferences.getInt("post_first", 0);
            String lastPostDate = preferences.getString("last_create_card_time", "");
            // This branch is taken when the config flag is 1 and the user has no cards; otherwise
            // the else branch below applies the same date check.
            if (AppConfig.getAppConfig().getPost_first() == 1 && currentUser.getCard_count() == 0){
                // The stored flag is 0 until a first card is recorded, so the small 54x40 dp
                // first-card image is shown with a hint animation.
                if (firstCard == 0){
                    guideImage.setVisibility(View.VISIBLE);
                    guideParams.width = AppUtils.dpToPx(getActivity(), 54);
                    guideParams.height = AppUtils.dpToPx(getActivity(), 40);
                    guideImage.setLayoutParams(guideParams);
                    guideImage.setImageResource(R.drawable.card_guide1);
                    guideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_guide_hint);
                    guideImage.startAnimation(guideAnimation);
                }else {
                    guideParams.width = AppUtils.dpToPx(getActivity(), 108);
                    guideParams.height = AppUtils.dpToPx(getActivity(), 40);
                    guideImage.setLayoutParams(guideParams);

                    // The stored date string is compared with today's date formatted as
                    // yyyy-MM-dd; a match means a card was already created today, so the hint is
                    // hidden and the two card views orbit instead.
                    if (!AppUtils.isBlank(lastPostDate) && lastPostDate.equals(AppUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd")))){
                        guideImage.clearAnimation();
                        guideImage.setVisibility(View.GONE);
                        CommonUtils.startOrbitAnimation(cardLeftView, 8f, 180f, 80f, 0);
                        CommonUtils.startOrbitAnimation(cardRightView, 10f, 204f, 10f, 1);
                    }else {
                        guideImage.setVisibility(View.VISIBLE);
                        guideImage.setImageResource(R.drawable.card_guide);
                        guideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_guide_hint);
                        guideImage.startAnimation(guideAnimation);
                    }
                }
            }else{
                guideParams.width = AppUtils.dpToPx(getActivity(), 108);
                guideParams.height = AppUtils.dpToPx(getActivity(), 40);
                guideImage.setLayoutParams(guideParams);

                if (!AppUtils.isBlank(lastPostDate) && lastPostDate.equals(AppUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd")))){
                    guideImage.clearAnimation();
                    guideImage.setVisibility(View.GONE);
                    CommonUtils.startOrbitAnimation(cardLeftView, 8f, 180f, 80f, 0);
                    CommonUtils.startOrbitAnimation(cardRightView, 10f, 204f, 10f, 1);
                }else{
                    guideImage.setVisibility(View.VISIBLE);
                    guideImage.setImageResource(R.drawable.card_guide);
                    guideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_guide_hint);
                    guideImage.startAnimation(guideAnimation);
                }
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching; all view lookups and setup happen in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_course, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so the receiver lives only as long as the
        // view; the null checks cover a view destroyed before registration ran.
        if (receiver != null && broadcastManager != null){
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("ResourceType")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receiver forwards each matching local broadcast to onSessionRestart on this
        // fragment.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        receiver = new WytBroadcastReceiver(CourseFragment.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.ADD_COURSE");
        filter.addAction("com.ralvelin.lanroza.UPDATE_COURSE_SORT");
        filter.addAction("com.ralvelin.lanroza.UPDATE_COURSE_DETAIL");
        filter.addAction("com.ralvelin.lanroza.UPDATE_COURSE_TOTAL");
        filter.addAction("com.ralvelin.lanroza.USER_LOGIN");
        filter.addAction("com.ralvelin.lanroza.UPDATE_COURSE_VIEWS_SORT");
        filter.addAction("com.ralvelin.lanroza.CREATE_CARD_OK");
        filter.addAction("com.ralvelin.lanroza.CLICK_CARD_GUIDE");
        filter.addAction("com.ralvelin.lanroza.COURSE_FRAGMENT_ANIM");
        broadcastManager.registerReceiver(receiver, filter);

        currentUser = User.getCurrentUser();

        // The helper is created and its tables set up only once per fragment instance, and only
        // when a database name is configured, using schema version 1.
        if (dbHelper == null && !AppUtils.isBlank(AppConfig2.dbName)){
            dbHelper = new DatabaseHelper(this.getActivity(), AppConfig2.dbName, null, 1, AppConfig2.getTableSchema());
            dbHelper.createTables();
        }

        // Courses must be loaded before the adapter is built below, since the adapter derives its
        // page count from this list.
        courses.clear();
        this.loadCourses();

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        ViewGroup.LayoutParams viewPagerParams = viewPager.getLayoutParams();
        // The pager is 1.3 times as tall as the screen width minus 60 dp; for example a 1080 px
        // wide screen at density 3 gives (1080 - 180) * 1.3 = 1170 px.
        pageHeight = (int)((WytApplication.screenWidth - AppUtils.dpToPx(this.getActivity(), 60)) * 1.3);
        viewPagerParams.height = pageHeight;
        viewPager.setLayoutParams(viewPagerParams);

        pageIndicator = (CircleIndicator) view.findViewById(R.id.pageIndicator);
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
        // Defaults are a 44 dp top margin for the indicator and a 30 dp bottom margin.
        int indicatorBottomOffset = AppUtils.dpToPx(this.getActivity(), 44);

        int voiceWallOffset = 30;
        // On screens taller than 1920 px, the bottom offset becomes 1.6% of the height and the top
        // margin centres the indicator in the leftover space. For example, with a height of 2340,
        // pageHeight 1170 and density 3: offset (int)37.44 = 37, and top = (2340 - 1170 - 390 -
        // 37) / 2 = 371.
        if (WytApplication.screenHeight > 1920){
            voiceWallOffset = (int)(WytApplication.screenHeight * 0.016);
            indicatorBottomOffset = (WytApplication.screenHeight - pageHeight - AppUtils.dpToPx(this.getActivity(), 130) - voiceWallOffset) / 2;
        }
        // voiceWallOffset is passed through dpToPx here, so it is treated as a dp value even when
        // it was derived from the pixel height.
        indicatorParams.setMargins(0, indicatorBottomOffset, 0, AppUtils.dpToPx(this.getActivity(), voiceWallOffset));
        pageIndicator.setLayoutParams(indicatorParams);

        guideImage = (ImageView) view.findViewById(R.id.guideImage);
        RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        // The guide's top margin is two fifths of the indicator margin less 4 dp; with a margin of
        // 371 and density 3 this gives 148 - 12 = 136 px.
        int guideHeight = indicatorBottomOffset * 2 / 5 - AppUtils.dpToPx(this.getActivity(), 4);

        guideParams.setMargins(0, guideHeight, 0, 0);
        guideImage.setLayoutParams(guideParams);

        voiceWallLayout = (LinearLayout) view.findViewById(R.id.voiceWallLayout);

        RelativeLayout.LayoutParams voiceWallParams = (RelativeLayout.LayoutParams) voiceWallLayout.getLayoutParams();
        // The voice wall sits at four fifths of the indicator margin (296 px in the example
        // above), 30 dp from the right. Its params object is changed in place.
        int voiceWallBottomOffset = indicatorBottomOffset * 4 / 5;
        int voiceWallRightOffset = 30;
        voiceWallParams.setMargins(0, voiceWallBottomOffset, AppUtils.dpToPx(this.getActivity(), voiceWallRightOffset), 0);
        voiceWallLayout.setOnClickListener(this);

        cardLeftView = view.findViewById(R.id.path1);
        cardRightView = view.findViewById(R.id.path2);

        // Must run after guideImage and both card views are bound, because updateGuide uses all
        // three.
        updateGuide(); //更新引导信息

        addCourseLayout = (LinearLayout) view.findViewById(R.id.addCourseLayout);

        learnButton = (TextView) view.findViewById(R.id.learnTextView);
        learnButton.setOnClickListener(this);

        pagerAdapter = new CoursePagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);

        viewPager.setCurrentItem(0);

        // The last page is always the add-course page, so the add-course layout is shown when it
        // is the current item; with no courses, that page is the only one and the layout shows at
        // once.
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1){
            addCourseLayout.setVisibility(View.VISIBLE);
        }else{
            addCourseLayout.setVisibility(View.GONE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // i is the page at the left edge of the current scroll, so the add-course layout
                // appears while the last page is that leftmost page and hides as soon as an
                // earlier page is.
                if (i == pagerAdapter.getCount() - 1){
                    addCourseLayout.setVisibility(View.VISIBLE);
                }else{
                    addCourseLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 课程页Adapter
     * */
    private class CoursePagerAdapter extends PagerAdapter implements View.OnClickListener{

        /**
         * Pages are inflated once in the constructor and kept in itemViews, so instantiateItem
         * rebinds existing views instead of creating new ones.
         */
        private Context context;

        private LayoutInflater inflater;

        private List<View> itemViews = new ArrayList<>();

        /**
         * Collects each course cover ImageView the first time it is tagged with a new position.
         */
        private List<ImageView> coverImages = new ArrayList<>();

        /**
         * The view fields below are reassigned on every instantiateItem call and only refer to the
         * most recently bound page.
         */
        private View tempView;

        private ImageView coverImage;

        private ImageView addImage;

        private TextView titleText;

        private TextView cnameText;

        private TextView nameText;

        private TextView aliasText;

        private TextView timeText;

        private ImageView arrowImage;

        private Button settingButton;

        private LinearLayout itemLayout;

        /**
         * Builds min(course count, placeCount) course pages plus one trailing add-course page; for
         * example, 7 courses with a stored limit of 5 give 6 pages, and 0 courses give 1 page.
         */
        public CoursePagerAdapter(Context context){
            this.context =  context;
            this.inflater = LayoutInflater.from(context);
            itemViews.clear();

            if (!AppUtils.isBlank(AppConfig2.userId) && CourseFragment.this.getActivity() != null){
                SharedPreferences pst = CourseFragment.this.getActivity().getSharedPreferences(AppConfig2.userId + "_user_info", 0);
                // Writes the fragment's placeCount, so the stored "unplace" value also becomes the
                // value the fragment holds.
                placeCount = pst.getInt("unplace", 5);
            }

            if (courses != null && courses.size() > 0){
                visibleCount = courses.size() > placeCount ? placeCount : courses.size();
                for (int i = 0; i < visibleCount; i++){
                    tempView = inflater.inflate(R.layout.course_pager_item, null);
                    itemViews.add(tempView);
                }
            }

            // Always appended last; instantiateItem recognises it by position itemViews.size() -
            // 1.
            tempView = inflater.inflate(R.layout.course_pager_item, null);
            itemViews.add(tempView);

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (itemViews == null){
                return null;
            }
            // Returns the pre-inflated view for this position; the pager adds it to the container
            // below and later removes that same instance in destroyItem.
            View itemView = itemViews.get(position);

            coverImage = (ImageView) itemView.findViewById(R.id.coverImage);
            addImage = (ImageView) itemView.findViewById(R.id.addCourseImage);
            titleText = (TextView) itemView.findViewById(R.id.titleTextView);
            cnameText = (TextView) itemView.findViewById(R.id.cnameTextView);
            nameText = (TextView) itemView.findViewById(R.id.nameTextView);
            aliasText = (TextView) itemView.findViewById(R.id.aliasTextView);
            timeText = (TextView) itemView.findViewById(R.id.timeTextView);
            arrowImage = (ImageView) itemView.findViewById(R.id.arrowImageView);
            settingButton = (Button) itemView.findViewById(R.id.settingButton);

            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
            // The card's text block takes 40% of the pager height, for example 468 px when
            // pageHeight is 1170.
            itemLayoutParams.height = (int)(pageHeight * 0.4);
            itemLayout.setLayoutParams(itemLayoutParams);

            // Add-course page: hides all course fields and shows only the add image and a title
            // that opens the course list.
            if (position == itemViews.size() - 1){
                coverImage.setVisibility(View.GONE);
                addImage.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                cnameText.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);
                aliasText.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
                settingButton.setVisibility(View.GONE);

                titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent c_course = new Intent(context, CourseListActivity.class);
                        CourseFragment.this.startActivity(c_course);
                    }
                });

            }else{
                coverImage.setVisibility(View.VISIBLE);
                addImage.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                cnameText.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.VISIBLE);
                aliasText.setVisibility(View.VISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);

                // Safe to index directly because course positions run from 0 to visibleCount - 1,
                // and visibleCount never exceeds courses.size().
                final CourseDetails course = courses.get(position);

                // The tag records which position the cover is bound to; a view is added to
                // coverImages only when it is untagged or tagged with a different position.
                if (coverImage.getTag() == null || (coverImage.getTag() != null && (int)coverImage.getTag() != position)){
                    coverImage.setTag(position);
                    coverImages.add(coverImage);
                }

                ImageLoader.getInstance().displayImage(course.cover, coverImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // On a failed load, the cover falls back to the bundled card_cover
                        // drawable.
                        if (view instanceof ImageView){
                            ((ImageView) view).setImageResource(R.drawable.card_cover);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

                cnameText.setText(course.cname);
                nameText.setText(course.name);
                nameText.getPaint().setFakeBoldText(true);

                aliasText.setText(course.name_alias);

                SimpleDateFormat format =new SimpleDateFormat("yyyy.MM.dd");
                // start_time is parsed as epoch milliseconds and shown as yyyy.MM.dd.
                Date date = new Date(Long.valueOf(course.start_time));

                String learnStatis = "";
                String totalStr = course.total;
                // total is read as seconds and shown in whole units, rounded down: 45 gives 45
                // seconds, 150 gives 2 minutes (150 / 60), and 7300 gives 2 hours (7300 / 3600). A
                // blank value or "0" adds no text.
                if (!AppUtils.isBlank(totalStr) && !totalStr.equals("0")){
                    int total = Integer.parseInt(totalStr);
                    if (total > 0 && total < 60){
                        learnStatis = ",  已学习" + total + "秒钟";
                    }else if (total >= 60 && total < 3600){
                        learnStatis = ",  已学习" + total / 60 + "分钟";
                    }else{
                        learnStatis = ",  已学习" + total / 3600 + "小时";
                    }
                }

                timeText.setText(format.format(date) + "开始" + learnStatis);
                settingButton.setOnClickListener(this);
                // The tag carries the page position to the adapter's onClick, which needs it to
                // set selectedPosition.
                settingButton.setTag(position);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Recorded so that a later course broadcast rebuilds the pager on this
                        // same page.
                        selectedPosition = position;

                        Intent intent = new Intent(context, CourseDetailActivity.class);
                        // The whole CourseDetails object is passed to the detail screen as an
                        // extra.
                        intent.putExtra("course", course);
                        CourseFragment.this.startActivity(intent);
                    }
                });
            }
            container.addView(itemView);
            return itemViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached from the container, never discarded, so instantiateItem
            // can add it back later.
            if(itemViews.get(position) != null) {
                container.removeView(itemViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return itemViews == null ? 0 : itemViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity check is valid because instantiateItem returns the same view it added.
            return o == view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.coverImage:
                    // Reads the page position from the cover's tag, which instantiateItem sets to
                    // that position.
                    CourseDetails course = courses.get((int)v.getTag());
                    Intent coverIntent = new Intent(context, CourseDetailActivity.class);
                    coverIntent.putExtra("course", course);
                    CourseFragment.this.startActivity(coverIntent);
                    break;
                case R.id.settingButton:
                    // Remembers which card's settings were opened, then passes the whole list as a
                    // Parcelable ArrayList, which requires CourseDetails to implement Parcelable.
                    selectedPosition = (int) v.getTag();
                    Intent intent = new Intent(context, CourseSettingActivity.class);
                    intent.putParcelableArrayListExtra("content", courses);
                    CourseFragment.this.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.voiceWallLayout:
                // Users who are still being guided, meaning the config flag is 1 and they have no
                // cards, are sent to card creation after a 100 ms delay on a Handler bound to the
                // calling thread's looper. Everyone else goes straight to the voice wall.
                if (AppConfig.getAppConfig().getPost_first() == 1 && currentUser.getCard_count() == 0){//引导创建卡片
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent createIntent = new Intent();
                            createIntent.setClass(CourseFragment.this.getActivity(), OpenVoiceCardActivity.class);
                            CourseFragment.this.startActivity(createIntent);
                        }
                    }, 100);
                }else{ //进入语音墙
                    startActivity(new Intent(CourseFragment.this.getActivity(), VoiceWallActivity.class));
                }
                break;
            case R.id.learnTextView:
                // Nothing happens without a logged-in user id.
                if (!AppUtils.isBlank(AppConfig2.userId)){
                    // Posts the user id with type 1 as a form body, asynchronously, to the URL
                    // built from the "statis_post" key.
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("uid", AppConfig2.userId);
                    formBuilder.add("type", "1");

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.post(formBuilder.build());
                    requestBuilder.url(TextHelper.wrap("statis_post"));
                    Request callRequest = requestBuilder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(callRequest);
                    // Both success and failure open LearnStepsActivity, so the learn screen does
                    // not depend on the request's result.
                    RequestCallback<String> requestCallback = new RequestCallback<>(new ResultListener() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String str_result = (String) result;
                            Intent intent = new Intent(CourseFragment.this.getActivity(), LearnStepsActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onReqFailed(Object result) {
                            String str_result = (String) result;
                            Intent intent = new Intent(CourseFragment.this.getActivity(), LearnStepsActivity.class);
                            startActivity(intent);
                        }
                    });
                    call.enqueue(requestCallback);
                }
                break;
            default:
                break;
        }
    }
}

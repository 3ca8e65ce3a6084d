/*
 * Lets the user pick lessons of the current course and download their audio files. LessonAdapter
 * lists CourseDetailActivity.lessons and keeps a map from position to checked state. For each row
 * it shows whether the audio already exists locally, is partly downloaded or is queued, and
 * toggling a row enables or disables the download button. Pressing that button builds one
 * FileDownloader task per checked lesson with audio, tagged with its position, and starts them
 * together with a LessonDownloadListener. Leaving the screen pauses all downloads and returns
 * resultCode.
 */
package com.lanroza.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Lesson;
import com.ralvelin.lanroza.model.Sentence;
import com.lanroza.utils.DatabaseHelper;
import com.github.lzyzsd.circleprogress.DonutProgress;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.SpannableBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Request;

public class LessonDownLoadActivity extends AppCompatActivity implements View.OnClickListener {

    //title views
    private ImageButton backButton;
    private Button actionButton;
    /**
     * Starts disabled; ItemCheckListener switches its background and click listener as lessons are
     * checked or unchecked.
     */
    TextView downloadButton;

    private ListView lessonList;
    LessonAdapter adapter;

    private FileDownloadListener downloadListener;

    /**
     * Root folder for audio, set in onCreate; a lesson's file lives at downloadDir + course_id +
     * "/" + the last segment of its audio URL.
     */
    private String downloadDir = "";

    /**
     * Maps lesson position to checked state; the LessonAdapter constructor recreates it, and both
     * the row listeners and the download start read it.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<>();

    List<Sentence> sentences = new ArrayList<>();

    /**
     * Indexed by lesson position: entry i holds the progress view, and in iconViews the status
     * icon, of the row now showing lesson i, or a detached view when no row shows it.
     */
    List<DonutProgress> progressViews = new ArrayList<>();
    List<ImageView> iconViews = new ArrayList<>();

    private Lesson currentLesson;

    /**
     * Reset to 0 whenever a download batch starts.
     */
    int pendingCount = 0;

    /**
     * Passed to setResult when the screen is left through onBackPressed.
     */
    int resultCode = 0;

    DatabaseHelper cacheLoader;
    DatabaseHelper extraCacheLoader;

    Sentence currentSentence;

    Request sentenceRequest;
    RequestBody sentenceRequestBody;

    Map<String,Object> extras;

    /**
     * Tasks of the last started batch; getView searches it to mark queued lessons, and each
     * download press replaces it.
     */
    List<BaseDownloadTask> downloadTasks;

    class LessonAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private ItemCheckListener itemListener;

        public LessonAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // The map is recreated here, so isChecked returns null for every position below and
            // the null branch stores false: all lessons start unchecked.
            checkedStates = new HashMap<>();
            progressViews.clear();
            iconViews.clear();
            // With no lesson list the view lists stay empty and getCount reports 0.
            if (CourseDetailActivity.lessons != null) {
                for (int i = 0; i < CourseDetailActivity.lessons.size(); i++) {
                    // One progress view and icon per lesson, at its position: a stand-in until its
                    // row is drawn.
                    progressViews.add(new DonutProgress(context));
                    iconViews.add(new ImageView(context));
                    Boolean checkedValue = isChecked(i);
                    if (checkedValue == null) {
                        setChecked(i, false);
                    } else {
                        setChecked(i, isChecked(i));
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return CourseDetailActivity.lessons == null ? 0 : CourseDetailActivity.lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_lesson_item, parent, false);
                holder = new LessonViewHolder();
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.layout_item_root);
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_lesson_title);
                holder.infoView = (TextView) convertView.findViewById(R.id.txt_lesson_info);
                holder.progressView = (DonutProgress) convertView.findViewById(R.id.progress_status_circle);
                // A starting angle of 270 degrees puts the start of the arc at the top of the
                // circle.
                holder.progressView.setStartingDegree(270);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.layout_info_root);
                holder.badgeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_lesson_badge);
                holder.checkBox = (RadioButton) convertView.findViewById(R.id.cbox_lesson);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.icon_lesson_status);
                holder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.layout_lesson_status);
                holder.statusView = (TextView) convertView.findViewById(R.id.txt_lesson_status);
                convertView.setTag(holder);
            } else {
                holder = (LessonViewHolder) convertView.getTag();
            }

            Lesson lesson = CourseDetailActivity.lessons.get(position);
            holder.titleView.setText(lesson.title);
            // The badge is hidden on every row.
            holder.badgeLayout.setVisibility(View.GONE);
            // A new listener per call binds this holder to this position, so a recycled row's
            // clicks act on the lesson it now shows.
            itemListener = new ItemCheckListener(holder, position);

            // A recycled row leaves its former lesson a stand-in, so the download listener finds
            // the row of each lesson.
            if (progressViews.indexOf(holder.progressView) > -1) {
                // indexOf finds the slot where this recycled view was last registered; that slot
                // gets a fresh detached view, so the old lesson no longer points at a row showing
                // another lesson.
                progressViews.set(progressViews.indexOf(holder.progressView), new DonutProgress(context));
                iconViews.set(iconViews.indexOf(holder.statusIcon), new ImageView(context));
            }
            // Registers this row's views under the lesson it now shows.
            progressViews.set(position, holder.progressView);
            iconViews.set(position, holder.statusIcon);

            ItemCheckListener dlListener = itemListener;
            // Lessons without an audio URL skip the whole status block.
            if(!AppUtils.isBlank(lesson.audio)) {
                String url = lesson.audio;
                String[] urlStrings = url.split("/");
                // Example: an audio URL ending in y.mp3 with course_id 7 maps to downloadDir +
                // "7/y.mp3".
                String localAudio = downloadDir + lesson.course_id + "/" + urlStrings[urlStrings.length - 1];
                File aFile = new File(localAudio);
                // An existing local file counts as downloaded: the ok icon replaces the progress
                // and the title takes the status colour. The row itself stops toggling, while the
                // checkbox keeps its listener below.
                if (aFile.exists()) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.download_status_ok);
                    holder.progressView.setVisibility(View.GONE);
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.lesson_download_status));
                    holder.itemLayout.setOnClickListener(null);
                } else {
                    holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.lesson_title_color));
                    holder.itemLayout.setOnClickListener(dlListener);
                    // Only a strictly partial download shows the donut, e.g. progress 40 of
                    // maxprogress 100; 0 or a finished value falls to the queued or idle branch.
                    if (lesson.progress > 0 && lesson.progress < lesson.maxprogress) {
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressView.setProgress(lesson.progress);
                    } else {
                        // a lesson already queued for download shows the "ready" icon
                        if (downloadTasks != null && downloadTasks.size() > 0) {
                            int index = 0;
                            // Linear search by URL; when no task matches, index ends equal to the
                            // list size.
                            while (index < downloadTasks.size()) {
                                if (downloadTasks.get(index).getUrl().equals(lesson.audio)) {
                                    break;
                                }
                                index++;
                            }
                            if (index < downloadTasks.size()) {
                                holder.statusIcon.setVisibility(View.VISIBLE);
                                holder.statusIcon.setImageResource(R.drawable.download_status_ready);
                            } else {
                                holder.statusIcon.setVisibility(View.GONE);
                                // Resource 0 clears any icon left over from the recycled row.
                                holder.statusIcon.setImageResource(0);
                            }
                        } else {
                            holder.statusIcon.setVisibility(View.GONE);
                            holder.statusIcon.setImageResource(0);
                        }
                        holder.progressView.setVisibility(View.GONE);
                    }
                    // The status area of a lesson not yet downloaded holds either the donut or the
                    // icon.
                    holder.progressLayout.setVisibility(View.VISIBLE);
                }
            }

            holder.statusView.setVisibility(View.GONE);

            // The checkbox is set from the map, not from its own earlier state, because the view
            // may be recycled.
            holder.checkBox.setChecked(isChecked(position));
            holder.checkBox.setOnClickListener(dlListener);

            // The info line joins date, duration and size in the status colour at 10 dp; each part
            // is added only when its field is non-blank.
            SpannableBuilder spannableBuilder = new SpannableBuilder();
            if(!AppUtils.isBlank(lesson.showtime)) {
                spannableBuilder.append(AppUtils.formatDateFromSeconds(lesson.showtime),
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.lesson_download_status)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10)));
            }

            if(!AppUtils.isBlank(lesson.duration)) {
                spannableBuilder.append(
                    "" + AppUtils.formatTimestamp(AppUtils.parseDurationMillis(lesson.duration)),
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.lesson_download_status)),
                    new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10)));
            }

            if(!AppUtils.isBlank(lesson.size)) {
                // Long.parseLong throws NumberFormatException if size is not a plain integer
                // string.
                spannableBuilder.append("  " + CommonUtils.formatSizeMb(Long.parseLong(lesson.size)),
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.lesson_download_status)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 10)));
            }

            holder.infoView.setText(spannableBuilder);

            return convertView;
        }

        //设置选中状态
        public void setChecked(int position, boolean isChecked) {
            checkedStates.put(position, isChecked);
        }

        //判断是否选中
        public Boolean isChecked(int position) {
            // Returns null for a position that was never stored.
            return checkedStates.get(position);
        }

        /**
         * Bound to one row's holder and lesson position; attached to both the row and its
         * checkbox.
         */
        private class ItemCheckListener implements View.OnClickListener {

            private LessonViewHolder holder;
            private int position;

            public ItemCheckListener(LessonViewHolder holder, int position) {
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.layout_item_root:
                    case R.id.cbox_lesson:
                        Boolean checked;
                        // Null or false counts as unchecked, so the toggle stores true; a stored
                        // true becomes false.
                        if ((checked = isChecked(position)) != null && isChecked(position)) {
                            setChecked(position, false);
                            checked = false;
                        } else {
                            setChecked(position, true);
                            checked = true;
                        }
                        holder.checkBox.setChecked(checked);
                        // the download button is enabled only while at least one lesson is checked
                        if(checkedStates != null && checkedStates.size() > 0) {
                            int firstChecked = -1;
                            // Scans positions 0 to size-1, which relies on the constructor storing
                            // every position; e.g. {0:false, 1:true} gives firstChecked 1 and
                            // enables the button, while all false disables it.
                            for(int i=0; i<checkedStates.size(); i++) {
                                if(checkedStates.get(i)) {
                                    firstChecked = i;
                                    break;
                                }
                            }

                            if(firstChecked > -1) {
                                downloadButton.setBackgroundResource(R.drawable.common_button);
                                downloadButton.setOnClickListener(LessonDownLoadActivity.this);
                            } else {
                                downloadButton.setBackgroundResource(R.drawable.common_button_disabled);
                                downloadButton.setOnClickListener(null);
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Caches a row's views so recycled rows skip the findViewById lookups.
         */
        class LessonViewHolder {
            private TextView titleView;
            private TextView infoView;
            private DonutProgress progressView;
            private LinearLayout contentLayout;
            private RelativeLayout badgeLayout;
            private RadioButton checkBox;
            private ImageView statusIcon;
            private RelativeLayout progressLayout;
            private TextView statusView;
            private LinearLayout itemLayout;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_download);

        // Example: a non-blank userId u1 makes the folder audioPath + "u1/", so each user's files
        // are kept apart.
        downloadDir = AppConfig2.audioPath;
        if(!AppUtils.isBlank(AppConfig2.userId)) {
            downloadDir += AppConfig2.userId + "/";
        }

        backButton = (ImageButton) findViewById(R.id.btn_title_back);
        backButton.setOnClickListener(this);

        actionButton = (Button) findViewById(R.id.btn_title_action);
        actionButton.setVisibility(View.GONE);

        downloadButton = (TextView) findViewById(R.id.txt_title_download);
        // The button shows the start text but stays disabled, with no listener, until a lesson is
        // checked.
        downloadButton.setBackgroundResource(R.drawable.common_button_disabled);
        downloadButton.setText(R.string.lesson_download_start);
        downloadButton.setVisibility(View.VISIBLE);
        // The cast assumes the button's parent is a RelativeLayout; the button gets 74 x 28 dp
        // with a 6 dp right margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)downloadButton.getLayoutParams();
        layoutParams.width = AppUtils.dpToPx(LessonDownLoadActivity.this, 74);
        layoutParams.height = AppUtils.dpToPx(LessonDownLoadActivity.this, 28);
        layoutParams.setMargins(0, 0, AppUtils.dpToPx(LessonDownLoadActivity.this, 6), 0);
        downloadButton.setLayoutParams(layoutParams);

        lessonList = (ListView) findViewById(R.id.list_data);

        LinearLayout headView = (LinearLayout) getLayoutInflater().inflate(R.layout.view_lesson_header, lessonList, false);

        // The header is added before setAdapter, as older ListView versions require.
        lessonList.addHeaderView(headView);

        // Creating the adapter resets checkedStates and both per-position view lists.
        adapter = new LessonAdapter(LessonDownLoadActivity.this);
        lessonList.setAdapter(adapter);

        // Both helpers use the same database name with different table definitions; when the name
        // is blank they stay null.
        if(!AppUtils.isBlank(AppConfig2.dbName)) {
            cacheLoader = new DatabaseHelper(LessonDownLoadActivity.this, AppConfig2.dbName, null, 1, AppConfig2.getLessonTableDef());
            cacheLoader.createTables();

            extraCacheLoader = new DatabaseHelper(LessonDownLoadActivity.this, AppConfig2.dbName, null, 1, AppConfig2.getContentTableDef());
            extraCacheLoader.createTables();
        }
    }

    @Override
    public void onBackPressed() {
        // pauseAll stops every running FileDownloader task before the result is returned and the
        // screen closes.
        FileDownloader.getImpl().pauseAll();
        setResult(resultCode);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_title_back:
                onBackPressed();
                break;
            case R.id.txt_title_download:
                // Without a network nothing is queued and a message is shown instead.
                if(CommonUtils.isNetworkAvailable(LessonDownLoadActivity.this)) {
                    downloadListener = new LessonDownloadListener(LessonDownLoadActivity.this);
                    // Each press makes a fresh task list; the previous one is dropped, so
                    // getView's queued marks reflect only this batch.
                    downloadTasks = new ArrayList<>();
                    pendingCount = 0;

                    // Positions follow the map keys 0 to size-1; currentLesson ends up as the last
                    // checked lesson that was visited.
                    for (int i = 0; i < checkedStates.size(); i++) {
                        if (checkedStates.get(i)) {
                            currentLesson = CourseDetailActivity.lessons.get(i);
                            String urlAudio = currentLesson.audio;
                            // a lesson without audio has nothing to download
                            if (AppUtils.isBlank(urlAudio)) {
                                continue;
                            }
                            String[] urlStrings = urlAudio.split("/");
                            String localAudio = downloadDir + currentLesson.course_id + "/" + urlStrings[urlStrings.length - 1];
                            // each task is tagged with the lesson position
                            BaseDownloadTask task = FileDownloader.getImpl().create(urlAudio);
                            // The Integer tag records the lesson position on the task.
                            task.setTag(Integer.valueOf(i));
                            // false tells FileDownloader that the path is the target file, not a
                            // folder.
                            task.setPath(localAudio, false);
                            downloadTasks.add(task);
                        }
                    }
                    // Redraws the list so lessons now in downloadTasks show the ready icon before
                    // any callback arrives.
                    adapter.notifyDataSetChanged();

                    FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
                    // Each task retries up to 10 times, progress callbacks come at most every 500
                    // ms, and downloadTogether runs the tasks in parallel rather than one after
                    // another.
                    queueSet.setAutoRetryTimes(10);
                    queueSet.setCallbackProgressMinInterval(500);
                    queueSet.downloadTogether(downloadTasks);
                    queueSet.start();
                } else {
                    CommonUtils.showSneaker(LessonDownLoadActivity.this, getString(R.string.network_err_tip), R.color.bluewood);
                }
                break;
        }
    }
}

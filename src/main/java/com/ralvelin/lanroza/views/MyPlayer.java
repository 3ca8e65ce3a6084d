/*
 * Audio player view that inflates layout_player and plays a URL through an inner MyPlayerService.
 * playAdudio hands the URL to that service, which creates and starts a MediaPlayer and reports the
 * position to myPlayerServiceListener. That listener updates the widgets: it swaps the play button
 * image, moves the donut progress and builds the course name line. init runs in the constructor
 * and looks up those widgets, so they exist before any callback uses them.
 */
package com.ralvelin.lanroza.views;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.makeramen.roundedimageview.RoundedImageView;

public class MyPlayer extends RelativeLayout implements View.OnClickListener {
    private MediaPlayer mediaPlayer;
    private MyPlayerService myPlayerService = new MyPlayerService();
    private DonutProgress play_progress;
    private RoundedImageView course_lesson_cover;
    private ImageView course_lesson_play;
    private TextView course_lesson_tit, course_name_cname;

    /**
     * Callbacks for player state; within this class only onTimeChanged is called, from
     * MyPlayerService.play.
     */
    public interface MyPlayerServiceListener {
        /**
         * 音频发生变化
         *
         * @param url
         * @param duration
         */
        void onPreparedAudio(String url, int duration);

        /**
         * 开始继续播放音频
         */
        void onContinueAudio();

        /**
         * 音频播放中
         */
        void onPlaying();

        /**
         * 音频暂停播放
         */
        void onPaused();

        /**
         * 音频播放完成
         */
        void onCompletedAudio();

        /**
         * 音频的播放时间发生变化
         *
         * @param position
         */
        void onTimeChanged(long position);

        /**
         * 更新标题
         *
         * @param title
         * @param subTitle
         */
        void updateTitle(String title, String subTitle, String course);
    }

    /**
     * Maps callbacks onto this view's widgets; callbacks with empty bodies leave the view
     * unchanged.
     */
    MyPlayerServiceListener myPlayerServiceListener = new MyPlayerServiceListener() {
        @Override
        public void onPreparedAudio(String url, int duration) {

        }

        @Override
        public void onContinueAudio() {

        }

        @Override
        public void onPlaying() {
            course_lesson_play.setImageResource(R.drawable.ic_pauseoff);
        }

        @Override
        public void onPaused() {
            course_lesson_play.setImageResource(R.drawable.lesson_btn_play);
        }

        @Override
        public void onCompletedAudio() {

        }

        @Override
        public void onTimeChanged(long position) {
            // The position goes straight into the donut as its progress value, so the donut's max
            // must use the same unit as MediaPlayer positions, which are milliseconds.
            play_progress.setProgress(position);
        }

        @Override
        public void updateTitle(String title, String subTitle, String course) {
            // subTitle fills the lesson line; title and course are joined with a dash only when
            // both are non-blank, e.g. title "Math" and course "Unit 1" give "Math-Unit 1", while
            // course alone gives "Unit 1".
            course_lesson_tit.setText(subTitle);
            String cname = "";
            if (!AppUtils.isBlank(title)) {
                cname += title;
            }

            if (!AppUtils.isBlank(course)) {
                if (!AppUtils.isBlank(cname)) {
                    cname += "-";
                }
                cname += course;
            }
            course_name_cname.setText(cname);
        }
    };

    private class MyPlayerService extends Service {
        private boolean isPlaying;
        private MyPlayerServiceListener myPlayerServiceListeners;

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * getContext() here resolves to the enclosing view's context, since Service itself has no
         * such method.
         */
        public void play(String url) {
            // 根据Uri 生成 MediaPlayer
            mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(url));
            //开始播放操作
            mediaPlayer.start();
            isPlaying = true;
            // Sends a single position report, taken right after start.
            MyPlayer.this.myPlayerServiceListener.onTimeChanged(mediaPlayer.getCurrentPosition());
        }
    }

    public MyPlayer(Context context) {
        super(context);
        init();
    }

    private void init() {
        //语音播放器
        RelativeLayout.inflate(getContext(), R.layout.layout_player, this);
        course_lesson_cover = findViewById(R.id.course_lesson_cover);
        course_lesson_play = findViewById(R.id.course_lesson_play);
        play_progress = findViewById(R.id.play_progress);
        course_lesson_tit = findViewById(R.id.course_lesson_tit);
        course_name_cname = findViewById(R.id.course_name_cname);
        course_lesson_play.setOnClickListener(this);
    }

    public void playAdudio(String url) {
        myPlayerService.play(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.course_lesson_play:
                break;
        }
    }
}

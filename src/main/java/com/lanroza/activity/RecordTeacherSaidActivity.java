/*
 * Records a spoken guide for one lesson, converts it to MP3, plays it back and uploads it. A tap
 * on the record image starts the recorder and a once-a-second timer, whose ticks reach the
 * main-thread handler; a second tap stops both and starts ConvertTask, which converts in the
 * background and posts success or failure to that same handler. Success shows the playback area
 * and enables the upload button. The upload reply updates the local lesson table, broadcasts the
 * new guide audio locally and closes the screen. The shared hasRecording flag decides whether
 * cancelling must be confirmed.
 */
package com.lanroza.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.ralvelin.lanroza.views.AudioRecorder;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 ***********************************
 * Summary: 录制老师说
 ***********************************
 */
public class RecordTeacherSaidActivity extends AppCompatActivity implements View.OnClickListener {

    // 数据库操作对象
    private DatabaseHelper lessonStore;
    // 字段映射Map
    private Map<String,Object> lessonParams;
    // 返回按钮
    private ImageButton backButton;
    // 取消按钮
    private Button cancelButton;
    // 上传按钮
    private Button uploadButton;
    // 标题文字
    private TextView titleText;
    // 课程ID
    private String courseId;
    // 课程id
    private String lessonId;
    // 播放布局
    private RelativeLayout playLayout;
    // 录制按钮
    private ImageView recordButton;
    // 播放按钮
    private ImageView playIcon;
    // 录制时长
    private TextView durationText;
    // 转换中图标
    private ImageView recordingIcon;
    // 录制计时文字
    private TextView timeText;
    // 是否正在录音
    private boolean isRecording = false;
    // 定时器对象
    private Timer timer;
    // 定时器任务对象
    private TimerTask timerTask;
    // 是否已经获取录音权限
    private boolean permissionGranted = false;
    // 录音器对象
    private AudioRecorder recorder;
    // 总共记录的秒数
    private int recordedSeconds;
    // 音频文件路径
    private String audioPath;
    // 音频播放器
    private PLMediaPlayer player;
    // 播放动画
    private AnimationDrawable playAnimation;
    // 记录动画
    private AnimationDrawable recordAnimation;
    // 记录时间
    private long elapsedMillis = 0;
    // 是否有录音
    private boolean hasRecording = false;
    // 结果消息对象
    private Message resultMessage;
    // 结果消息Bundle
    private Bundle resultBundle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_record_teacher_said);

        // 获取传递参数
        lessonId = getIntent().getStringExtra("lesson_id");
        // Both extras go straight into file paths, the recorder's file name and the upload form,
        // so a missing extra shows up as the text "null" in those paths.
        courseId = getIntent().getStringExtra("course_id");

        // 初始化音频文件路径
        audioPath = AppConfig2.audioPath;
        // The user folder is added only when a user id is set. For example, with user id u7,
        // course c1 and lesson 9, the path becomes the configured base followed by
        // u7/c1/tearch_said_9.mp3.
        if (!AppUtils.isBlank(AppConfig2.userId)) {
            audioPath = audioPath + AppConfig2.userId + "/";
        }
        // The converter writes to this MP3 path, playback reads it and the upload sends it; the
        // recorder keeps its own raw file elsewhere.
        audioPath = audioPath + courseId + "/tearch_said_" + lessonId + ".mp3";

        // 返回按钮
        backButton = (ImageButton)findViewById(R.id.back_button);
        // Only the cancel button leaves this screen, because the back key is swallowed in
        // onKeyDown.
        backButton.setVisibility(View.GONE);

        // 取消按钮
        cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
        cancelButton.setText(R.string.button_cancel);

        // 标题文字
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.label_teacher_said);

        // 上传按钮
        uploadButton = (Button)findViewById(R.id.upload_button);
        uploadButton.setText(R.string.accept_upload);
        uploadButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        // Half alpha marks upload as unavailable. No click listener is attached here; the handler
        // attaches one only after a successful conversion.
        uploadButton.setAlpha(0.5f);

        // 播放按钮
        playLayout = (RelativeLayout)findViewById(R.id.play_layout);

        // 录制按钮
        recordButton = (ImageView)findViewById(R.id.record_teacher_said_button);
        playIcon = (ImageView)findViewById(R.id.record_teacher_said_image);
        durationText = (TextView)findViewById(R.id.record_teacher_said_time);
        recordButton.setOnClickListener(this);

        timeText = (TextView)findViewById(R.id.progress_time);
        recordingIcon = (ImageView)findViewById(R.id.progress_icon);

        // This only builds the timer and its task. Nothing is scheduled until recording starts, so
        // the clock stays at zero until then.
        startTimer();

        // 初始化录制对象
        recorder = new AudioRecorder();

        // 打开数据库
        if (!AppUtils.isBlank(AppConfig2.dbName)) {
            // The database is opened only when a database name is configured. When it is not,
            // lessonStore stays null and the upload reply skips the local update.
            lessonStore = new DatabaseHelper(this, AppConfig2.dbName, null, 1, AppConfig2.getLessonTableDef());
            lessonStore.createTables();
        }
    }

    /**
     * 启动定时器
     */
    private void startTimer() {
        // Both objects are rebuilt only after stopTimer has nulled them. This matters because
        // java.util.Timer refuses to schedule on a cancelled timer, or a task that was already
        // scheduled or cancelled.
        if (timer == null) {
            timer = new Timer();

            // The task is created only together with a new timer, so the two are always created
            // and dropped as a pair.
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer's background thread. It only advances the counter
                        // and posts a what 1 message, leaving every view update to the handler on
                        // the main thread.
                        elapsedMillis += 1000;
                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putLong("time", elapsedMillis);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                };
            }
        }
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        // Cancelling the Timer thread stops further ticks, and nulling both fields lets the next
        // startTimer build fresh ones.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Resetting the counter here means every new recording's clock and minimum-length check
        // start again from zero.
        elapsedMillis = 0;
    }

    /**
     * The handler is created on the main thread with the activity, so messages run there. what 1
     * is a timer tick, what 2 means the MP3 conversion has finished and what 3 that it failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    // The value is elapsed milliseconds in whole-second steps, so the text shows
                    // 1000, 2000 and so on, formatted by AppUtils.
                    Long time = msg.getData().getLong("time");
                    timeText.setText(AppUtils.formatTimestamp(time));
                    break;
                case 2:
                    // 停止动画
                    if (recordAnimation != null) {
                        recordAnimation.stop();
                    }
                    recordingIcon.setVisibility(View.GONE);
                    // 显示播放按钮
                    playLayout.setVisibility(View.VISIBLE);
                    // Playback becomes clickable only here, after a recording has been converted
                    // successfully.
                    playLayout.setOnClickListener(RecordTeacherSaidActivity.this);
                    // 设置时长
                    durationText.setText(recordedSeconds + "''");
                    // 设置上传按钮
                    uploadButton.setAlpha(1f);
                    // This is the only place the upload button gets a listener, so an upload is
                    // only possible after a successful conversion.
                    uploadButton.setOnClickListener(RecordTeacherSaidActivity.this);
                    break;
                case 3:
                    // The conversion failed: the screen is ready to record again.
                    recordAnimation.stop();
                    recordingIcon.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Each clickable view registers this activity as its listener and is told apart by its id.
        switch(view.getId()) {
            case R.id.cancel_button:
                // With an unsaved recording the user must confirm in a dialog; otherwise the
                // screen closes at once.
                if (hasRecording) {
                    new AlertView.Builder().setContext(this)
                            .setStyle(AlertView.Style.Alert)
                            .setTitle(getString(R.string.alert_title))
                            .setMessage(getString(R.string.dialog_content_cancel_teacher_said))
                            .setCancelText(getString(R.string.button_quit))
                            .setDestructive(getString(R.string.caption_i_think_it_over))
                            .setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Only the item at position 0 stops playback and closes the
                                    // screen; any other position does nothing here.
                                    if (position == 0) {
                                        if (player != null) {
                                            player.stop();
                                        }
                                        finish();
                                    }
                                }
                            })
                            .build()
                            .show();
                } else {
                    if (player != null) {
                        player.stop();
                    }
                    finish();
                }
                break;
            case R.id.record_teacher_said_button:
                // One button toggles between starting and stopping, and isRecording holds which
                // state it is in.
                if (isRecording) {

                    // 时间不能少于1秒
                    if (elapsedMillis <= 1000L) {
                        // Ticks arrive once per second, so the check passes only from the second
                        // tick on. Stopping 1.5 seconds in, the counter is 1000 and the recording
                        // is thrown away; after two ticks it is 2000 and the recording is kept.
                        hasRecording = false;
                        CommonUtils.showSneaker(this, getString(R.string.toast_audio_min_length) , R.color.mBgError);
                        // 停止录制
                        recorder.stopRecoding();
                        // 停止定时器
                        stopTimer();
                        // 设置上传按钮
                        uploadButton.setAlpha(0.5f);
                        // Removing the listener means a discarded take cannot be uploaded, even if
                        // an earlier one had enabled the button.
                        uploadButton.setOnClickListener(null);
                        recordButton.setImageResource(R.drawable.record_teacher_said_button);
                        isRecording = false;
                    } else {
                        // 停止定时器
                        stopTimer();
                        // 设置停止录制按钮
                        recordButton.setImageResource(R.drawable.record_teacher_said_button);
                        // The timer text is hidden while the conversion animation takes its place.
                        isRecording = false;
                        timeText.setVisibility(View.GONE);
                        // 显示转换动画
                        recordingIcon.setVisibility(View.VISIBLE);
                        // The animation works only if the progress icon's drawable is an
                        // AnimationDrawable, and it runs until the handler receives what 2 or 3.
                        recordAnimation = (AnimationDrawable) recordingIcon.getDrawable();
                        recordAnimation.start();
                        // 结束录制并保存
                        recordedSeconds = recorder.stopRecoding();
                        // The task receives the raw recording path, the target MP3 path and the
                        // length as text, in that order; doInBackground depends on all three being
                        // present.
                        new ConvertTask().execute(recorder.getAudioFilePath(), audioPath, recordedSeconds + "");
                    }
                } else {
                    // 检测是否获得录音权限
                    if (CommonUtils.isMarshmallowOrLater()) {
                        // Storage permission is requested together with audio, but only the audio
                        // result is checked. The request runs asynchronously, so this tap does not
                        // start recording; the user taps again once it is granted.
                        if (CommonUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
                            // 申请存储和录音权限
                            ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO
                            }, 3);
                        } else {
                            // Once set, the flag is never cleared while the activity lives, so
                            // later taps skip the check.
                            permissionGranted = true;
                        }
                    } else {
                        permissionGranted = true;
                    }
                    // 权限通过则开始录制
                    if (permissionGranted) {
                        // The previous take's player is hidden and made unclickable while a new
                        // recording is made.
                        timeText.setVisibility(View.VISIBLE);
                        playLayout.setVisibility(View.GONE);
                        playLayout.setOnClickListener(null);
                        recordButton.setImageResource(R.drawable.record_teacher_said_button_recording);
                        isRecording = true;
                        timeText.setText(AppUtils.formatTimestamp(elapsedMillis));
                        // Because stopTimer nulled the old timer, this builds a fresh pair. That
                        // makes the schedule call below valid on every new recording.
                        startTimer();
                        // The first tick comes one second after start and then every second, which
                        // is what the minimum-length check counts.
                        timer.schedule(timerTask, 1000, 1000);
                        // The recorder gets its own relative name, and its output path is read
                        // back later by getAudioFilePath for conversion.
                        recorder.setAudioFileName(courseId + "/teacher_said_" + lessonId);
                        recorder.startRecording(this);
                    }
                }
                break;
            case R.id.play_layout:
                // 判断音频文件是否存在
                if (new File(audioPath).exists()) {
                    // 设置播放图标
                    playIcon.setImageResource(R.drawable.record_teacher_said_image_playing);
                    // The play icon resource must be an AnimationDrawable, since the cast would
                    // fail otherwise.
                    playAnimation = (AnimationDrawable) playIcon.getDrawable();
                    playAnimation.start();
                    // 启动播放完成事件监听器
                    if (player == null) {
                        // The player is created once and reused for every replay. onDestroy
                        // releases it.
                        player = new PLMediaPlayer(getApplicationContext());
                        player.setOnCompletionListener(completionListener);
                        player.setOnPreparedListener(new PLOnPreparedListener() {
                            @Override
                            public void onPrepared(int preparedTime) {
                                // Playback begins only once asynchronous preparation has finished.
                                player.start();
                            }
                        });
                        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    }
                    try {
                        // Reset returns a reused player to its idle state, which is what allows
                        // setDataSource to be called again on a replay.
                        player.reset();
                        player.setDataSource(audioPath);
                        player.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.upload_button:

                // 上传音频文件
                MultipartBody.Builder uploadFormParams = new MultipartBody.Builder();
                // The multipart form carries the user id, access token, lesson id and the MP3 file
                // itself.
                uploadFormParams.setType(MultipartBody.FORM);
                uploadFormParams.addFormDataPart("user_id", AppConfig2.userId);
                uploadFormParams.addFormDataPart("access_token", AppConfig2.accessToken);
                uploadFormParams.addFormDataPart("lesson_id", lessonId);
                uploadFormParams.addFormDataPart("file", new File(audioPath).getName(),
                        RequestBody.create(AppConfig2.mediaType, new File(audioPath)));
                MultipartBody uploadRequestBody = uploadFormParams.build();
                Request.Builder uploadAudioBuilder = new Request.Builder();
                // The endpoint URL comes from TextHelper using the key lesson_guide_upload.
                uploadAudioBuilder.url(TextHelper.wrap("lesson_guide_upload"));
                uploadAudioBuilder.post(uploadRequestBody);
                Request uploadRequest = uploadAudioBuilder.build();
                // enqueue below sends the request asynchronously, and the reply arrives through
                // the listener wrapped by RequestCallback.
                Call uploadCall = OKHttpClientFactory.getAsyncHttpClient().newCall(uploadRequest);
                RequestCallback<String> uploadCallback = new RequestCallback<>(new UploadCallback() {
                    @Override
                    public void onReqSuccess(String result) {
                        // A blank reply, a non-zero code, missing data or malformed JSON all leave
                        // the screen open with nothing shown to the user.
                        if (!AppUtils.isBlank(result)) {
                            try {
                                Type type = new TypeToken<JSONResult<Map<String, Object>>>() {}.getType();
                                Gson gson = new Gson();
                                JSONResult<Map<String,Object>> response = gson.fromJson(result, type);
                                // Code 0 means success, and only then is the returned guide_audio
                                // used.
                                if (response != null && response.code == 0) {
                                    if (response.data != null) {
                                        // 取得音频文件路径
                                        String guideAudio = (String) response.data.get("guide_audio");


                                        // 更新数据库
                                        if (lessonStore != null) {
                                            // The row is matched on lesson_id and its guide_audio
                                            // column is set to the value the server returned.
                                            lessonParams = new HashMap<>();
                                            lessonParams.put("lesson_id", lessonId);
                                            lessonParams.put("guide_audio", guideAudio);
                                            lessonStore.updateRow(lessonParams, "lesson_id");
                                        }

                                        // 事件广播，传递课程id、录音路径
                                        Intent intent = new Intent();
                                        // Other screens listening locally for this action get the
                                        // lesson id and the new guide audio without reloading.
                                        intent.setAction("com.ralvelin.lanroza.LESSON_TEACHER_SAID");
                                        intent.putExtra("lesson_id", lessonId);
                                        intent.putExtra("guide_audio", guideAudio);
                                        LocalBroadcastManager.getInstance(RecordTeacherSaidActivity.this).sendBroadcast(intent);

                                        // Clearing the flag marks the recording as saved before
                                        // the screen is closed.
                                        hasRecording = false;
                                        finish();
                                    }
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        // 上传失败时不做处理
                    }
                });
                // Nothing stops a second tap from sending another upload while this one is still
                // running.
                uploadCall.enqueue(uploadCallback);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here stops ticks from posting to a destroyed screen.
        stopTimer();
        // A recording still running when the screen goes away is stopped, so the recorder lets go
        // of the audio input.
        if (isRecording) {
            recorder.stopRecoding();
            isRecording = false;
        }
        // Releasing frees the player's resources, including the wake lock set when it was created.
        if (player != null) {
            player.release();
        }
        if (playAnimation != null) {
            playAnimation.stop();
        }
        if (recordAnimation != null) {
            recordAnimation.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key forces exits through the cancel button, which asks for
        // confirmation when an unsaved recording exists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * DangerousMethod: <申请权限回调>
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3 matches the permission request made when starting to record.
        if(requestCode == 3) {
            // grantResults follows the order of the permissions array from 317, so index 1 is the
            // result for RECORD_AUDIO.
            if(grantResults.length > 1 && grantResults[1]
                    == PackageManager.PERMISSION_GRANTED) {
                // Recording does not start here; the user taps the record button again.
                permissionGranted = true;
            }
        }
    }

    /**
     * Reply listener of the guide upload.
     */
    abstract class UploadCallback implements ResultListener<String> {
    }

    /**
     ***********************************
     * Summary: 语音转换任务
     ***********************************
     */
    private class ConvertTask extends AsyncTask<String, Integer, Object> {

        /**
         *
         * @param params 音频参数（文件路径、文件名、录制时长）
         * @return 始终为 null
         */
        @Override
        protected Object doInBackground(String... params) {
            // The parameters are the raw recording path, the MP3 path and the length as text. With
            // any other count no message is sent, and the conversion animation is never stopped.
            String[] args = params;
            if (args.length == 3) {
                // The course folder, and the user folder when present, may not exist yet, so the
                // converter would have nowhere to write.
                new File(args[1]).getParentFile().mkdirs();
                // This is set before the message is posted, so by the time the UI updates,
                // cancelling already asks for confirmation. A failed conversion leaves no recording.
                hasRecording = AudioEncoder.convertPCMtoMP3(args[0], args[1]);
                // The message goes to the main-thread handler: what 2 on success, what 3 on
                // failure.
                resultMessage = new Message();
                resultMessage.what = hasRecording ? 2 : 3;
                resultBundle = new Bundle();
                resultBundle.putString("time", args[2]);
                resultMessage.setData(resultBundle);
                // The bundle's time entry is not read by the handler, which takes the length from
                // recordedSeconds.
                handler.sendMessage(resultMessage);
            }
            // The result is unused, because all reporting goes through the handler.
            return null;
        }
    }

    /**
     * 播放完成监听器
     */
    private PLOnCompletionListener completionListener = new PLOnCompletionListener() {
        // The listener is registered once, when the player is created, and runs after each
        // playback finishes.
        @Override
        public void onCompletion() {
            // 改变播放图标
            if (playAnimation != null) {
                // Stopping the animation and restoring the play image tells the user playback has
                // ended; the next tap on the play area plays the file again.
                playAnimation.stop();
                playIcon.setImageResource(R.drawable.btn_play);
            }
        }
    };
}

/*
 * Records a spoken answer for one item, encodes it to MP3, plays it back and hands the result to a
 * local broadcast receiver. onCreate reads the item's Attach from the intent, builds the MP3
 * target path and enqueues a "union_read" form request handled by UnionReadCallback. The record
 * button toggles recording: a Timer ticks every second on its own thread and posts messages to a
 * main-thread Handler, which updates the clock (what 1), shows the encoded result (what 2) or
 * forces a stop after ten minutes (what 3). Stopping hands the recorder's file to EncodeTask, and
 * once it finishes the send button becomes active and broadcasts position, duration, rid and the
 * attach path.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;
import cn.zalnera.CommonUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Attach;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.UnionRead;
import com.lanroza.utils.RequestCallback;
import com.ralvelin.lanroza.views.AudioRecorder;
import com.ralvelin.lanroza.views.alertview.AlertView;
import com.ralvelin.lanroza.views.alertview.OnItemClickListener;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import cn.zalnera.RequestFactory;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Records an audio answer for a union read item and broadcasts the recorded file.
 */
public class RecordCarrotUnionActivity extends AppCompatActivity implements View.OnClickListener
{
    private Button leftButton;

    private Button sendButton;

    private ImageButton closeButton;

    private TextView titleView;

    private ScrollView scrollView;

    private RelativeLayout playLayout;

    private ImageView playButton;

    private TextView durationView;

    TextView hintView;

    private ImageView recordButton;

    private TextView recordTimeView;

    private ImageView recordingIcon;

    /**
     * Animation of the recording icon, started when recording stops and stopped once encoding
     * reports back or the screen is destroyed.
     */
    private AnimationDrawable recordAnimation;

    /**
     * Animation of the play button, started on each play tap and stopped by completionListener or
     * onDestroy.
     */
    private AnimationDrawable playAnimation;

    /**
     * Timer and task are created together by startTimer and discarded together by stopTimer,
     * because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    private Timer timer;

    private TimerTask timerTask;

    private AudioRecorder audioRecorder;

    /**
     * True between starting and stopping the recorder; it selects which half of the record-button
     * branch runs.
     */
    private boolean recording = false;

    /**
     * Set once permission is known to be held, either directly or through
     * onRequestPermissionsResult; recording only starts while it is true.
     */
    private boolean permissionGranted = false;

    /**
     * Length of the current answer: taken from the Attach at creation, then from the recorder's
     * stop result; shown in durationView and sent in the broadcast.
     */
    private int duration;

    /**
     * Written by the timer thread and read on the main thread; reset to zero by stopTimer and
     * before each recording starts.
     */
    private long elapsedMillis = 0;

    /**
     * File that the play area plays and the broadcast sends: the existing attachment at first,
     * then recordFilePath after a successful encode.
     */
    private String attachPath;

    private String recordFilePath;

    private String langId;

    UnionRead unionRead;

    private Request request;

    private RequestBody requestBody;

    private PLMediaPlayer player;

    /**
     * Set by EncodeTask after a conversion and cleared by a too-short recording; when true,
     * cancelling asks for confirmation.
     */
    private boolean recorded = false;

    private Attach attach;

    String rid;

    /**
     * List position passed back in the broadcast; -1 when the intent carries none.
     */
    private int position;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_record_carrot_union);

        // The intent must carry a "content" Attach; the next line dereferences it.
        attach = getIntent().getParcelableExtra("content");
        langId = attach.lang_id;
        // rid falls back to an empty string, so the form field and the broadcast carry a string
        // rather than null.
        rid = attach.rid != null ? attach.rid: "";

        this.duration = attach.duration;
        this.position = getIntent().getIntExtra("position", -1);

        // Example: audioPath "/a/", userId "42", langId "en" gives "/a/42/carror_union_en.mp3";
        // with a blank userId the file sits straight in "/a/".
        recordFilePath = AppConfig2.audioPath;
        if (!AppUtils.isBlank(AppConfig2.userId))
        {
            recordFilePath += AppConfig2.userId + '/';
        }
        recordFilePath += "carror_union_" + langId + ".mp3";

        closeButton = (ImageButton)findViewById(R.id.btn_fragment_close);
        closeButton.setVisibility(View.GONE);

        leftButton = (Button)findViewById(R.id.btn_header_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(R.string.title_cancel);
        leftButton.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.header_text);
        titleView.setText(R.string.con_record_carror_union_title);

        sendButton = (Button)findViewById(R.id.btn_header_right);
        sendButton.setText(R.string.completed);
        sendButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        // The send button starts dimmed and without a listener; only a finished encode (handler
        // case 2) makes it clickable.
        sendButton.setAlpha(0.5f);

        hintView = (TextView)findViewById(R.id.fragment_hint);

        recordButton = (ImageView)findViewById(R.id.iv_record_carrot_union_record);
        recordButton.setOnClickListener(this);

        playButton = (ImageView)findViewById(R.id.iv_play);

        recordingIcon = (ImageView)findViewById(R.id.iv_record_carrot_union_recording);

        playLayout = (RelativeLayout) findViewById(R.id.rl_record_carrot_union_play);

        durationView = (TextView)findViewById(R.id.tv_duration);

        recordTimeView = (TextView)findViewById(R.id.tv_record_carrot_union_time);

        scrollView = (ScrollView) findViewById(R.id.sv_fragment_record_carrot_union);
        ViewGroup.LayoutParams scrollViewLayoutParams = scrollView.getLayoutParams();
        // Fixes the scroll area to 55% of the screen height, e.g. 1920 px gives 1056 px after
        // truncation to int.
        scrollViewLayoutParams.height = (int)(WytApplication.screenHeight * 0.55f);
        scrollView.setLayoutParams(scrollViewLayoutParams);

        FormBody.Builder requestBodyBuilder = new FormBody.Builder();
        requestBodyBuilder.add("user_id", AppConfig2.userId);
        requestBodyBuilder.add("access_token", AppConfig2.accessToken);
        requestBodyBuilder.add("lang", langId);
        requestBodyBuilder.add("rid", rid);
        requestBody = requestBodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        request = RequestFactory.buildRequest(requestBuilder, requestBody, "union_read");

        // The call runs asynchronously on OkHttp's dispatcher; its response goes to
        // UnionReadCallback with this activity.
        Call httpCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback httpCallback = new RequestCallback<>(new UnionReadCallback(this));
        httpCall.enqueue(httpCallback);

        // Only creates the timer and task here; nothing runs until the record button schedules the
        // task.
        startTimer();
        audioRecorder = new AudioRecorder();

        // An existing answer with a positive duration is shown as playable at once, but sending
        // still requires a new recording.
        if (!AppUtils.isBlank(attach.attach) && this.duration > 0)
        {
            attachPath = attach.attach;
            recordingIcon.setVisibility(View.GONE);
            playLayout.setVisibility(View.VISIBLE);
            playLayout.setOnClickListener(this);
            durationView.setText(this.duration + "''");
        }
    }

    /**
     * Does nothing while a timer exists; after stopTimer it builds a fresh pair so schedule can be
     * called again.
     */
    private void startTimer()
    {
        if (timer == null)
        {
            timer = new Timer();

            if (timerTask == null)
            {
                timerTask = new TimerTask()
                {
                    // Runs on the Timer's background thread, so the views are only changed through
                    // handler messages.
                    @Override
                    public void run()
                    {
                        elapsedMillis += 1000;

                        Message message = new Message();
                        // Stop recording automatically after ten minutes
                        if (elapsedMillis >= 10 * 60 * 1000)
                        {
                            message.what = 3;
                        }
                        else
                            {
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putLong("time", elapsedMillis);
                            message.setData(bundle);
                        }

                        handler.sendMessage(message);
                    }
                };
            }
        }
    }

    private void stopTimer()
    {
        // Cancelling stops further ticks and lets the timer thread end; nulling both lets the next
        // startTimer rebuild them.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }

        // Resetting here means the next too-short check measures only the new recording.
        elapsedMillis = 0;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_header_left:
                // After a finished recording, leaving asks for confirmation; only dialog item 0
                // stops playback and closes, any other choice keeps the screen open.
                if (recorded)
                {
                    new AlertView.Builder()
                        .setContext(this)
                        .setStyle(AlertView.Style.Alert)
                        .setTitle(getString(R.string.grade_dismiss_title))
                        .setMessage(getString(R.string.grade_dismiss_desc))
                        .setCancelText(getString(R.string.txt_cancel))
                        .setDestructive(getString(R.string.grade_dismiss_button))
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position)
                            {
                                if (position == 0)
                                {
                                    if (player != null)
                                    {
                                        player.stop();
                                    }

                                    finish();
                                }
                            }
                        })
                        .build()
                        .show();
                    // Returning here keeps the finish below from closing the screen before the
                    // dialog is answered.
                    return;
                }
                else if (player != null)
                {
                    player.stop();
                }
                finish();
                break;

            case R.id.btn_header_right:
                // Delivered only to receivers registered with LocalBroadcastManager in this
                // process.
                Intent intent = new Intent("com.ralvelin.lanroza.RECORD_CARROT_UNION");
                intent.putExtra("position", position);
                intent.putExtra("time", duration);
                intent.putExtra("rid", rid);
                intent.putExtra("attach", attachPath);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                break;

            case R.id.iv_record_carrot_union_record:
                if (recording)
                {
                    // The first tick arrives after 1000 ms, so a stop before it counts as too
                    // short: the recorder is stopped, nothing is encoded and sending is disabled.
                    if (elapsedMillis < 1000)
                    {
                        recorded = false;
                        CommonUtils.showSneaker(RecordCarrotUnionActivity.this, getString(R.string.recording_too_short), R.color.colorWarning);
                        stopTimer();
                        audioRecorder.stopRecoding();
                        sendButton.setAlpha(0.5f);
                        sendButton.setOnClickListener(null);
                        recordButton.setImageResource(R.drawable.ic_carrot_union_record);
                        recording = false;
                        return;
                    }

                    stopTimer();
                    recordButton.setImageResource(R.drawable.ic_carrot_union_record);
                    recording = false;
                    recordTimeView.setVisibility(View.GONE);
                    recordingIcon.setVisibility(View.VISIBLE);
                    // The recording icon's drawable is cast to AnimationDrawable, so the layout
                    // must give it an animation-list.
                    recordAnimation = (AnimationDrawable) recordingIcon.getDrawable();
                    recordAnimation.start();
                    duration = audioRecorder.stopRecoding();
                    // Parameters are the recorder's raw file as the PCM source, the MP3 target
                    // path and the duration as text; EncodeTask ignores any other count.
                    new EncodeTask().execute(audioRecorder.getAudioFilePath(), recordFilePath, duration + "");
                }
                else
                    {
                        // The permission request is answered later in onRequestPermissionsResult,
                        // so on the tap that raises the prompt recording starts only if the flag
                        // was already set; otherwise the user taps again after granting.
                        if (CommonUtils.isMarshmallowOrLater() && CommonUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this))
                        {
                            String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
                            ActivityCompat.requestPermissions(this, perms, 3);
                        }
                        else
                        {
                            permissionGranted = true;
                        }

                        if (permissionGranted)
                        {
                            // Pausing stops audible playback; setting ic_play replaces the
                            // animated drawable while the play area is hidden.
                            if (player != null && player.isPlaying())
                            {
                                player.pause();
                            }
                            playButton.setImageResource(R.drawable.ic_play);

                            recordTimeView.setVisibility(View.VISIBLE);
                            playLayout.setVisibility(View.GONE);
                            playLayout.setOnClickListener(null);
                            recordButton.setImageResource(R.drawable.ic_carrot_union_recording);
                            recording = true;

                            elapsedMillis = 0;
                            recordTimeView.setText(AppUtils.formatTimestamp(elapsedMillis));
                            startTimer();
                            // First tick one second after starting, then once per second, each
                            // adding 1000 ms.
                            timer.schedule(timerTask, 1000, 1000);

                            audioRecorder.setAudioFileName("carrot_union_" + langId);
                            audioRecorder.startRecording(this);
                        }
                    }
                break;

            case R.id.rl_record_carrot_union_play:
                // Does nothing when there is no file to play.
                if (!AppUtils.isBlank(attachPath))
                {
                    playButton.setImageResource(R.drawable.anim_play);
                    playAnimation = (AnimationDrawable) playButton.getDrawable();
                    playAnimation.start();
                    if (player == null)
                    {
                        // The first tap creates the player and its listeners; later taps reuse it
                        // after reset, which returns it to the idle state setDataSource needs.
                        player = new PLMediaPlayer(getApplicationContext());
                        player.setOnCompletionListener(completionListener);
                        player.setOnPreparedListener(new PLOnPreparedListener()
                        {
                            @Override
                            public void onPrepared(int preparedTime)
                            {
                                // Playback starts only once asynchronous preparation has finished.
                                player.start();
                            }
                        });
                        // A partial wake lock keeps the CPU running during playback while the
                        // screen is off.
                        player.setWakeMode(RecordCarrotUnionActivity.this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    }
                    else
                    {
                        player.reset();
                    }
                    try
                    {
                        player.setDataSource(attachPath);
                        // On IOException the error is only printed and the play animation keeps
                        // running.
                        player.prepareAsync();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the timer first keeps ticks from posting to a destroyed screen.
        stopTimer();
        if (recording)
        {
            // Only an active recording is stopped; a finished one was already stopped in onClick.
            audioRecorder.stopRecoding();
        }
        if (player != null)
        {
            player.release();
        }
        if (playAnimation != null)
        {
            playAnimation.stop();
        }
        if (recordAnimation != null)
        {
            recordAnimation.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is ignored; the screen is left through the header buttons
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the MP3 conversion off the main thread and reports back through the handler with
     * message 2.
     */
    private class EncodeTask extends AsyncTask<String, Integer, Object>
    {
        @Override
        protected Object doInBackground(String... params)
        {
            if (params.length == 3)
            {
                // Creates the per-user folder so the converter can write the target file.
                new File(params[1]).getParentFile().mkdirs();
                AudioEncoder.convertPCMtoMP3(params[0], params[1]);
                // Set from the background thread before message 2 is posted.
                recorded = true;
                pendingMessage = new Message();
                pendingMessage.what = 2;
                pendingBundle = new Bundle();
                pendingBundle.putString("time", params[2]);
                pendingMessage.setData(pendingBundle);
                handler.sendMessage(pendingMessage);
            }
            return null;
        }
    }

    private Message pendingMessage;
    private Bundle pendingBundle;
    /**
     * Created in a field initializer while the activity is built on the main thread, so messages
     * are handled there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    long time = msg.getData().getLong("time");
                    // Shows the shared elapsedMillis, which may already be one tick ahead of the
                    // value carried in the message.
                    recordTimeView.setText(AppUtils.formatTimestamp(elapsedMillis));
                    break;

                case 2:
                    if (recordAnimation != null)
                    {
                        recordAnimation.stop();
                    }
                    // From now on the play area and the broadcast use the newly encoded MP3.
                    attachPath = recordFilePath;
                    recordingIcon.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    playLayout.setOnClickListener(RecordCarrotUnionActivity.this);
                    // Uses the duration field set when recording stopped.
                    durationView.setText(duration + "''");
                    sendButton.setAlpha(1.0f);
                    sendButton.setOnClickListener(RecordCarrotUnionActivity.this);
                    break;

                case 3:
                    // Simulates a tap on record, which runs the stop branch of onClick;
                    // elapsedMillis is at least 600000 ms here, so the recording is encoded rather
                    // than rejected as too short.
                    recordButton.performClick();
                    break;
            }
        }
    };

    private PLOnCompletionListener completionListener = new PLOnCompletionListener()
    {
        @Override
        public void onCompletion()
        {
            // Restores the static play icon when playback ends.
            if (playAnimation != null)
            {
                playAnimation.stop();
                playButton.setImageResource(R.drawable.ic_play);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 3 matches the one used when the record button asks for permissions.
        if (requestCode == 3)
        {
            // The second result is RECORD_AUDIO, given the order requested when the record
            // button is tapped. The flag is never set back to false.
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                permissionGranted = true;
            }
        }
    }
}

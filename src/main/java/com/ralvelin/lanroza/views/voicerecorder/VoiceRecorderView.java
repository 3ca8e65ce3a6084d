package com.ralvelin.lanroza.views.voicerecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ralvelin.lanroza.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cn.zalnera.AppConfig2;

/**
 * Press-to-speak recorder driven by the touch events of a button: a press records the microphone
 * (44.1 kHz stereo 16-bit raw PCM, the format AudioEncoder converts to MP3), lifting the finger
 * finishes and hands the .pcm file and its length in seconds to the callback, and lifting it
 * above the button (y < 0) or a cancelled gesture throws the recording away.
 */
public class VoiceRecorderView extends View {
    private static final int SAMPLE_RATE = 44100;
    private static final String EXTENSION = ".pcm";

    private boolean customNaming = false;
    private String customName;
    private AudioRecord recorder;
    private Thread writer;
    private volatile boolean recording = false;
    private String voiceFilePath;
    private long startTime;

    public interface EaseVoiceRecorderCallback {
        /** voiceTimeLength is in whole seconds. */
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    public VoiceRecorderView(Context context) {
        super(context);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With true, the next recordings are written to "name.pcm" under the record folder (a name
     * like "chat/chat_audio" gives a "chat" subfolder); false names each file by the time.
     */
    public void setCustomNamingFile(boolean custom, String name) {
        customNaming = custom;
        customName = name;
    }

    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (!recording) {
                    return true;
                }
                if (event.getY() < 0) {
                    discardRecording();
                } else {
                    int length = stopRecording();
                    if (length > 0) {
                        if (callback != null) {
                            callback.onVoiceRecordComplete(voiceFilePath, length);
                        }
                    } else {
                        new File(voiceFilePath).delete();
                        Toast.makeText(getContext(), R.string.recording_too_short, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                discardRecording();
                return true;
            default:
                return false;
        }
    }

    private void startRecording() {
        if (recording) {
            discardRecording();
        }
        String name = customNaming && customName != null ? customName : String.valueOf(System.currentTimeMillis());
        File file = new File(AppConfig2.audioPath + AppConfig2.AUDIO_DIR + "/" + name + EXTENSION);
        file.getParentFile().mkdirs();
        if (file.exists()) {
            file.delete();
        }
        voiceFilePath = file.getAbsolutePath();
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final AudioRecord record = recorder;
        final String path = voiceFilePath;
        record.startRecording();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[Math.max(bufferSize, 4096)];
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        writer.start();
    }

    /** Ends the recording once the file is complete and returns its length in whole seconds. */
    private int stopRecording() {
        recording = false;
        try {
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    private void discardRecording() {
        if (recording) {
            stopRecording();
            new File(voiceFilePath).delete();
        }
    }
}

package com.ralvelin.lanroza.views.voicerecorder;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.views.AudioRecorder;

import java.io.File;

/**
 * Press-to-speak recorder driven by the touch events of a button: a press records the microphone
 * through AudioRecorder (raw PCM, the format AudioEncoder converts to MP3), lifting the finger
 * finishes and hands the .pcm file and its length in seconds to the callback, and lifting it
 * above the button (y < 0) or a cancelled gesture throws the recording away.
 */
public class VoiceRecorderView extends View {
    private final AudioRecorder recorder = new AudioRecorder();
    private long startTime;

    public interface EaseVoiceRecorderCallback {
        /** voiceTimeLength is in whole seconds. */
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With true, the next recordings are written to "name.pcm" under the record folder (a name
     * like "chat/chat_audio" gives a "chat" subfolder).
     */
    public void setCustomNamingFile(boolean custom, String name) {
        recorder.isCustomNamingFile(custom, name);
    }

    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                recorder.discardRecording();
                recorder.startRecording(getContext());
                startTime = SystemClock.elapsedRealtime();
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (!recorder.isRecording()) {
                    return true;
                }
                if (event.getY() < 0) {
                    recorder.discardRecording();
                } else {
                    recorder.stopRecoding();
                    int length = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
                    if (length > 0) {
                        if (callback != null) {
                            callback.onVoiceRecordComplete(recorder.getAudioFilePath(), length);
                        }
                    } else {
                        new File(recorder.getAudioFilePath()).delete();
                        Toast.makeText(getContext(), R.string.recording_too_short, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                recorder.discardRecording();
                return true;
            default:
                return false;
        }
    }
}

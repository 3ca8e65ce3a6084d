// Stand-in for Baidu speech's EventManagerFactory: "asr" records the mic (16 kHz mono 16-bit PCM) to asr.start's outfile until asr.stop/asr.cancel; recognises nothing.
package com.baidu.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

public class EventManagerFactory {

    /**
     * The name and context are ignored: every call gets a recording-only manager, where Baidu's
     * factory builds the manager the name asks for.
     */
    public static EventManager create(Context context, String name) {
        return new AsrManager();
    }

    private static class AsrManager implements EventManager {
        private static final int RATE = 16000;
        private static final int BYTES_PER_SECOND = RATE * 2;

        private volatile boolean recording;
        private Thread thread;

        // Nothing is recognised, so a listener is never told anything.
        @Override
        public void registerListener(EventListener listener) {
        }

        @Override
        public void unregisterListener(EventListener listener) {
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            // Only the outfile of asr.start's params is used, and no recognition runs. Any other
            // command, or a start without an outfile, does nothing beyond stopping the current
            // take.
            if ("asr.start".equals(name)) {
                stopRecording();
                String outfile = null;
                try {
                    outfile = params == null ? null : new JSONObject(params).optString("outfile", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (outfile != null) {
                    startRecording(outfile);
                }
            } else if ("asr.stop".equals(name) || "asr.cancel".equals(name)) {
                stopRecording();
            }
        }

        private void startRecording(final String outfile) {
            recording = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record(outfile);
                }
            }, "asr-record");
            thread.start();
        }

        /** Returns once the outfile is complete and closed. */
        private void stopRecording() {
            recording = false;
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                thread = null;
            }
        }

        private void record(String outfile) {
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), BYTES_PER_SECOND / 10);
            AudioRecord audioRecord = null;
            try (FileOutputStream out = new FileOutputStream(outfile)) {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                audioRecord.startRecording();
                byte[] buffer = new byte[size];
                long start = System.currentTimeMillis();
                long written = 0;
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    // A source that answers faster than real time (no microphone) is paced, so the
                    // file holds as much audio as the take lasted.
                    long ahead = written * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - start);
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            } catch (IOException | RuntimeException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                }
            }
        }
    }
}

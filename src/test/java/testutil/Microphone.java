package testutil;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The microphone: hears a 440 Hz tone, as fast as a real one (a read blocks for the audio it returns). It replaces
 * ShadowAudioRecord, whose minimum buffer for 16-bit stereo (sampleRate / 2 bytes) is no whole number of frames, so
 * the recorder's AudioRecord could not be made.
 */
@Implements(AudioRecord.class)
public class Microphone {
    /** The reads of all recorders so far. */
    public static final AtomicInteger reads = new AtomicInteger();
    @RealObject
    AudioRecord record;
    long frame;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 10 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean blocking) {
        reads.incrementAndGet();
        int channels = record.getChannelCount(), rate = record.getSampleRate();
        for (int i = 0; i + 2 * channels <= size; i += 2 * channels, frame++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
            for (int c = 0; c < channels; c++) {
                buffer[offset + i + 2 * c] = (byte) v;
                buffer[offset + i + 2 * c + 1] = (byte) (v >> 8);
            }
        }
        try {
            Thread.sleep(size * 1000L / (2L * channels * rate));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}

/*
 * Writes incoming audio bytes into numbered .pcm files under a voice_card folder, starting a new
 * file once the current one reaches a size limit. Both send methods open the stream lazily through
 * initOutputStream, which uses segmentIndex as the file number. Each finished segment is announced
 * by a local broadcast carrying its index. close ends the last segment the same way and resets the
 * index, so the next write starts again at file 0.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplitAiAudio {
    private Context mContext;
    private String audio_path;
    private File file;
    private DataOutputStream outputStream = null;
    private String audio_path_pre;
    private byte[] data;
    private int segmentIndex = 0;

    public SplitAiAudio(Context context, int card_id) {
        mContext = context;
        audio_path_pre = AppConfig2.audioPath + AppConfig2.AUDIO_PATH;
        file = new File(audio_path_pre);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Does nothing while a stream is open. If the file can't be opened, the exception is printed
     * and outputStream stays null, so the send methods then drop their data.
     */
    private void initOutputStream(int position) {
        if (outputStream == null) {
            try {
                audio_path = audio_path_pre + "/voice_card/voice_card_ai" + position + ".pcm";
                file = new File(audio_path);
                // Removing any earlier file with the same number makes each segment start empty.
                if (file.exists()) {
                    file.delete();
                }
                outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(audio_path)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {//关流并重置
        if (null == outputStream) {
            return;
        }
        try {
            outputStream.close();
            Intent intent = new Intent();
            intent.setAction("com.ralvelin.lanroza.RESAMPLER_CARD_AUDIO");
            intent.putExtra("position", segmentIndex);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            outputStream = null;
            // Resetting to 0 means a later session overwrites voice_card_ai0.pcm and the files
            // after it.
            segmentIndex = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void sendBuffer(byte b) {
        initOutputStream(segmentIndex);
        if (outputStream == null) {
            return;
        }
        try {
            // size() counts the bytes written through this stream, and the check runs before the
            // byte is written. Example: once file 0 holds 352800 bytes, the next byte opens file 1
            // and is written there. Position 0 is broadcast, and segmentIndex becomes 1 to match
            // the open file.
            if (outputStream.size() >= 352800) {//写满352800字节后关闭当前文件并切换到下一段
                outputStream.close();
                outputStream = null;
                initOutputStream(segmentIndex + 1);
                if (outputStream != null) {
                    outputStream.write(b);
                }
                Intent intent = new Intent();
                intent.setAction("com.ralvelin.lanroza.RESAMPLER_CARD_AUDIO");
                intent.putExtra("position", segmentIndex);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                segmentIndex++;
            } else {
                outputStream.write(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendBufferArr(byte[] bytes) {
        initOutputStream(segmentIndex);
        if (outputStream == null) {
            return;
        }
        try {

            // The size is checked before writing, so a file can pass 882000 bytes by up to one
            // array. At 881000 bytes, a 4096-byte array brings it to 885096, and only the next
            // call rolls over. The index is raised before reopening, so the new stream uses the
            // next file number.
            if (outputStream.size() >= 882000) {
                outputStream.close();
                Intent intent = new Intent();
                intent.setAction("com.ralvelin.lanroza.RESAMPLER_CARD_AUDIO");
                intent.putExtra("position", segmentIndex);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                segmentIndex++;
                outputStream = null;
                initOutputStream(segmentIndex);
            }
            if (outputStream != null) {
                outputStream.write(bytes);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

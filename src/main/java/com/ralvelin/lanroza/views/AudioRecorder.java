/*
 * Records raw 16-bit stereo PCM at 44100 Hz from the microphone into a file under the app's audio
 * directory. startRecording builds the target path from tempName, creates an AudioRecord and
 * starts a thread that copies each buffer read into the file until isRecording turns false or the
 * recorder field is cleared. stopRecoding clears the flag, waits for that thread and releases the
 * recorder. discardRecording stops and releases without waiting and deletes the file. A chosen
 * name must be set before startRecording to be used.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import cn.zalnera.AppConfig2;

import com.ilike.voicerecorder.utils.PathUtil;

import cn.zalnera.RequestFactory;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class AudioRecorder
{
	//AudioRecord
	AudioRecord recorder;
	private File pathFile;
	private File file;
	private SplitAiAudio splitAiAudio;

	private  long startTime;
	private volatile boolean isRecording = false;
	private Thread recordThread;

	//Audio音频文件路径
	private String AUDIO_RECORDER_PATH;
	private String audioFilePath = null;
	private String audioFileName = null;

	private boolean isCustomNamingFile = false;

	private String tempName = "teacher_said.pcm";
	private int ai_flag = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	static final String EXTENSION = ".pcm";

	//按照当前时间产生一个文件名
	private String getAudioFileName(String s)
	{
		Time t=new Time();
		t.setToNow();
		// Takes the first 15 characters of Time.toString(), the local date and time down to
		// seconds in compact form, and appends them and .pcm after the prefix built from s.
		String ks = t.toString().substring(0, 15);
		StringBuilder builder = RequestFactory.prefixBuilder(s);
		s = builder.append(ks).
				append(EXTENSION).toString();
		return s;
	}

	//停止录音，同时删除录音文件
	public void discardRecording()
	{

		// Does nothing when no recorder exists. If stop or release throws a RuntimeException, the
		// recorder field is not cleared and the file is not deleted. isRecording is still set
		// false, so the writing thread leaves its loop.
		if ( recorder !=null)
		{
			try
			{
				recorder.stop();
				recorder.release();

				recorder= null;
				if (file != null && file.exists() && !file.isDirectory())
				{
					file.delete();


				}

			} catch (RuntimeException e) {

			}
			isRecording = false;

		}
	}


	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		if (recorder != null)
		{
			recorder.release();
		}

	}



	public String getAudioFileName()
	{
		return audioFileName;
	}


	public String getAudioFilePath()
	{
		return audioFilePath;
	}


	public void isCustomNamingFile(boolean tempName,String fileName)
	{
		// Only true takes effect; passing false leaves the flag and the current names unchanged.
		if(tempName)
		{
			this.isCustomNamingFile = tempName;
			setAudioFileName(fileName);
		}
	}

	public boolean isDirExist()
	{
		return TextUtils.isEmpty(PathUtil.pathPrefix) ? false : true;
	}



	public boolean isRecording()
	{
		return isRecording;
	}

	public void setAudioAIFlag(int flag)
	{
		this.ai_flag = flag;

	}


	public void setAudioFileName(String fileName)
	{
		audioFileName = RequestFactory.nameWithExtension(fileName, EXTENSION);
		// tempName is what startRecording actually splits into a directory and a file name.
		tempName = RequestFactory.nameWithExtension(fileName, EXTENSION);


	}


	//开始录音 返回文件路径
	public String startRecording(final Context ctx)
	{
		file = null;
		if(recorder !=null)
		{
			recorder.release();
			recorder = null;
		}

		// 缓冲区大小
		int bufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

		int bufferSize1 = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (!isCustomNamingFile) {
			audioFileName = getAudioFileName(System.currentTimeMillis() + "");
		}

		//声音目录
		AUDIO_RECORDER_PATH = RequestFactory.joinPath(new StringBuilder().append(AppConfig2.audioPath), AppConfig2.AUDIO_DIR, "/");
		// tempName is split on "/": with "lesson/a.pcm", "lesson" is joined onto the audio
		// directory and "a.pcm" becomes the file name. With no slash, the whole name is used for
		// both.
		String temp[] = tempName.split("/");
		AUDIO_RECORDER_PATH = RequestFactory.joinPath(new StringBuilder().append(AUDIO_RECORDER_PATH), temp[0], "/");
		audioFileName = temp.length > 1 ? temp[1] : this.tempName;

 		pathFile = new File(AUDIO_RECORDER_PATH);
		if (!pathFile.exists())
		{
			pathFile.mkdirs();
		}
		audioFilePath = pathFile.getAbsolutePath() + "/" + audioFileName;
		file = new File(audioFilePath);
		if (file.exists())
		{
			file.delete();
		}
		// When the recorder is uninitialized, the toast warns and no recording is started.
		if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			Toast.makeText(ctx, "Audio record is uninitialized.",
					Toast.LENGTH_SHORT).show();
			recorder.release();
			recorder = null;
			return null;
		}
		recorder.startRecording();

		isRecording = true; //设置正在录制的标记
		//开始一个线程录制从麦克风输入的音频数据
		recordThread = new Thread(new Runnable() {

			@Override
			public void run()
			{
				DataOutputStream dos = null;
				try {
					// Each read asks for bufferSize bytes; at 44100 Hz, 2 channels and 2 bytes per
					// sample, the stream is 176400 bytes per second.
					byte[] buffer = new byte[bufferSize];
					dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(audioFilePath)));

					if(ai_flag > 0) {
						splitAiAudio = new SplitAiAudio(ctx, bufferSize);
					}

					int r;
					AudioRecord rec;
					// Reading the field once into rec means the check and the read use the same
					// object even if another thread clears the field in between.
					while ((rec = recorder) != null && isRecording)
					{
                        r  = rec.read(buffer, 0, bufferSize);

						for (int i = 0; i < r; i++)
							dos.write(buffer[i]);

					}
					if(recorder != null && isRecording)
					{
						recorder.stop();
						isRecording = false;
					}
					// The AI flag is reset after each recording, so setAudioAIFlag must be called
					// again before the next one.
					ai_flag = 0;


				} catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (dos != null)
					{
						try {
							dos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		});
		recordThread.start();

		startTime = new Date().getTime();
		return file != null ? file.getAbsolutePath() : null;
	}





	//停止录音 返回录音长度
	public int stopRecoding()
	{
		if(null != recorder)
		{
			isRecording = false;
			// The writing thread finishes its last read and closes the file before the recorder
			// goes, so the file holds the whole take when this returns.
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			recorder.stop();
			recorder.release();
			recorder = null;
			int recordTime = 0;
			if (file != null && file.exists() && file.isFile())
			{
				// The cast applies before the division, so the millisecond difference is truncated
				// to whole seconds: 12900 ms gives 12.
				recordTime = (int) (new Date().getTime() - startTime) / 1000;
				Log.d("voice", "voice recording finished. seconds:" + recordTime
						+ " file length:" + file.length());
				return recordTime;
			} else
			{

				// 401 means the recorder existed but no recording file was found; 0 below means
				// there was no recorder to stop.
				return 401;
			}
		}else {
			return 0;
		}
	}
}

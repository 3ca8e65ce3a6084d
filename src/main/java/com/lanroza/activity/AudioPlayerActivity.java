/*
 * Plays one audio file and pauses it at lesson end points read from the local database. onCreate
 * takes the audio path and lesson id from the intent when given, loads the lesson rows, makes the
 * first row's "end" the stop point and prepares the player asynchronously, with onPrepared
 * starting playback. PlaybackThread polls the player and pauses it once the position reaches
 * endPosition, while the next-lesson button moves endPosition to the following row. onDestroy
 * stops the thread before releasing the player.
 */
package com.lanroza.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;
import com.lanroza.utils.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerActivity extends AppCompatActivity
		implements View.OnClickListener {
	/**
	 * One map per lesson row from selectTwoFields; the "end" value of the row at index gives
	 * endPosition.
	 */
	private List<Map<String, Object>> lessons = new ArrayList<>();
	private DatabaseHelper database;
	private Button playButton, pauseButton, nextButton;
	private String audioPath;
	private MediaPlayer mediaPlayer;
	/**
	 * Stop point in milliseconds for the lesson at index; written on the UI thread and read by
	 * PlaybackThread.
	 */
	private int endPosition;
	private int index;
	private Timer timer;
	private TimerTask timerTask;
	private PlaybackThread playerThread;
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer
			.OnPreparedListener() {
		// Playback starts only once asynchronous preparation completes, because prepareAsync
		// returns before the player is ready.
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	};
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer
			.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("player", "onCompletion: " + mp.getCurrentPosition());
		}
	};
	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer
			.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.d("player",
					"onInfo: " + what + "/" + mp.getCurrentPosition());
			// Returning false reports the info as not handled; the listener only logs.
			return false;
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);

		audioPath = AppConfig2.audioPath + "2/1/201810_1539573189_70764.mp3";
		// The course screen passes the open lesson's audio and id.
		if (getIntent().getStringExtra("audio_path") != null) {
			audioPath = getIntent().getStringExtra("audio_path");
		}
		nextButton = (Button) findViewById(R.id.button_next_lesson);
		playButton = (Button) findViewById(R.id.button_play);
		pauseButton = (Button) findViewById(R.id.button_pause);
		TextView textView =  (TextView) findViewById(R.id.textview_current_progress);

		nextButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		if (database == null) {
			database = new DatabaseHelper(this, AppConfig2.dbName, null,
					1, AppConfig2.getContentTableDef());
			database.createTables();
		}

		Map<String, Object> selection = new HashMap<>();
		selection.put("lesson_id", getIntent().getStringExtra("lesson_id") != null ? getIntent().getStringExtra("lesson_id") : 2);
		// lessons.get(0) below needs at least one row; an empty result throws
		// IndexOutOfBoundsException.
		lessons = database.selectTwoFields(selection, "lesson_id", null);
		endPosition = AppUtils.parseDurationMillis(lessons
				.get(0).get("end").toString()).intValue();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnInfoListener(infoListener);
			// A partial wake lock keeps the CPU running while audio plays with the screen off.
			mediaPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
		}
		try {
			mediaPlayer.setDataSource(audioPath);
			// prepareAsync returns at once and preparedListener starts playback when ready; an
			// IOException from setDataSource is only printed, leaving the player unprepared.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
		playerThread = new PlaybackThread();
		playerThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_play :
			case R.id.button_next_lesson :
				// E.g. with three rows and index 0, next sets index to 1 and endPosition to row
				// 1's end, then resumes playback if it was paused.
				if (v.getId() == R.id.button_next_lesson) {
					// Advancing index moves the stop point to the next row's end. On the last
					// row there is no next one, and the button does nothing.
					if (index + 1 >= lessons.size()) {
						break;
					}
					endPosition = AppUtils.parseDurationMillis(lessons
							.get(++index).get("end").toString()).intValue();
					// If it is already playing, the larger endPosition simply lets playback run
					// further.
					if (mediaPlayer.isPlaying()) {
						break;
					}
				}
				// For the play button alone, a position already past endPosition is paused again
				// by PlaybackThread within about 10 ms.
				mediaPlayer.start();
				break;
			case R.id.button_pause :
				mediaPlayer.pause();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (playerThread != null) {
			playerThread.interrupt();
			try {
				// The thread reads the player, so it ends before the player is released.
				playerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	// pauses playback once the end position of the current lesson is reached
	class PlaybackThread extends Thread {
		@Override
		public void run() {
			int currentPosition;
			Log.d("player", "run: ");
			while (!isInterrupted()) {
				currentPosition = mediaPlayer.getCurrentPosition();
				Log.d("player", "run: " + currentPosition + "/" + endPosition);
				// Once past the end, pause is called again on each poll until endPosition is
				// raised.
				if (currentPosition >= endPosition) {
					mediaPlayer.pause();
				}
				try {
					// Polls every 10 ms; an interrupt during sleep ends the loop through the
					// catch, and otherwise the isInterrupted check ends it.
					sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}

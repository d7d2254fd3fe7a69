/*
 * Plays the audio of the page named by the BookInfo extra. It uses the file at LocalFile's path
 * when that file exists, otherwise the page's Url. onCreate prepares the MediaPlayer synchronously
 * and starts it. UpdateTimeTask reposts itself every 100 ms to refresh the time label and seek
 * bar. Play removes any pending run before posting, so only one loop runs, and onDestroy stops the
 * loop before releasing the player. Seek bar drags are turned back into milliseconds through
 * Utilities.
 */
package com.priterex.booklib.media;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.PageContentClass;
import com.priterex.booklib.R;

import java.io.File;

/**
 * Plays the pb:Audio of the page BookInfo.BookPageNo: the downloaded file when it is on storage,
 * else its address.
 */
public class AudioPlayerActivity extends MyActivity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * One player for the life of the activity; it cannot be used after onDestroy releases it.
	 */
	MediaPlayer Player = new MediaPlayer();
	Handler handler = new Handler();
	Utilities utils = new Utilities();
	SeekBar AudioSeekBar;
	TextView CurrentTime, TotalTime;
	Button PlayBtn;

	// Shows the current time and moves the seek bar while the audio plays.
	Runnable UpdateTimeTask = new Runnable() {
		public void run() {
			CurrentTime.setText(utils.milliSecondsToTimer(Player.getCurrentPosition()));
			AudioSeekBar.setProgress(utils.getProgressPercentage(Player.getCurrentPosition(), Player.getDuration()));
			// The loop keeps running while playback is paused and shows the frozen position; only
			// Play and onDestroy remove it.
			handler.postDelayed(this, 100);
		}
	};

	/**
	 * Where a downloaded file of the page lies: <external storage>/<AppKey>/<Folder>/<BookKey>/<PageNo><Ext>.
	 */
	public static String LocalFile(MyActivity context, String Folder, BookInfoClass BookInfo, String Ext) {
		// Example: Folder "audio", BookKey "1", BookPageNo "1" and Ext ".mp3" give <storage>/<app
		// key>/audio/1/1.mp3, so Ext must carry its own dot.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getApp().getAppKey()
				+ "/" + Folder + "/" + BookInfo.BookKey + "/" + BookInfo.BookPageNo + Ext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		AudioSeekBar = (SeekBar) findViewById(R.id.audio_seekbar);
		CurrentTime = (TextView) findViewById(R.id.current_time);
		TotalTime = (TextView) findViewById(R.id.total_time);
		PlayBtn = (Button) findViewById(R.id.play_btn);
		AudioSeekBar.setOnSeekBarChangeListener(this);

		// Any failure here, such as a missing extra, missing audio info or a bad source, is only
		// printed, and the screen stays with empty labels.
		try {
			BookInfoClass BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
			PageContentClass Page = BookInfo.GetPageContent(this);
			setTitle(Page.Title);
			((TextView) findViewById(R.id.audio_title)).setText(Page.Title);
			String Path = LocalFile(this, "audio", BookInfo, Page.AudioInfo.Ext);
			Player.setDataSource(new File(Path).exists() ? Path : Page.AudioInfo.Url);
			// prepare() blocks until the source is ready, including a remote Url, and it must come
			// before getDuration is read.
			Player.prepare();
			TotalTime.setText(utils.milliSecondsToTimer(Player.getDuration()));
			Play();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Attached after the try so that the button works even when loading failed.
		PlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Player.isPlaying()) {
					Player.pause();
					PlayBtn.setText(R.string.play);
				} else
					Play();
			}
		});
	}

	void Play() {
		Player.start();
		PlayBtn.setText(R.string.pause);
		// Removing first keeps a single update loop when Play runs again after a pause.
		handler.removeCallbacks(UpdateTimeTask);
		handler.post(UpdateTimeTask);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress from the update loop also fires this callback with fromUser false, so only
		// drags seek and the loop does not feed back into itself.
		if (fromUser)
			Player.seekTo(utils.progressToTimer(progress, Player.getDuration()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDestroy() {
		// The loop is stopped first, because its next run would otherwise call into a released
		// player.
		handler.removeCallbacks(UpdateTimeTask);
		Player.release();
		super.onDestroy();
	}
}

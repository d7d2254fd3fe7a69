/*
 * Plays a book's media pages through the real navigation: home button, media choice, contents
 * index, then the player activity. ShadowMediaPlayer is given each data source's duration in
 * advance, and the audio test checks play, pause and seek against that duration. Both tests then
 * place a one-byte file under external storage and reopen the same page, showing that the player
 * prefers the local file over the server address.
 */
package com.priterex.booklib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.priterex.booklib.BookIndexActivity;
import com.priterex.booklib.MediaSelectActivity;
import com.priterex.booklib.R;
import com.priterex.mirlec.AppTest;
import com.priterex.mirlec.MainPageActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTest {

	/** Home's book button, media choice item Medium, the first folder and page (newest first: the last). */
	static <T extends Activity> T OpenLastPage(MainPageActivity Home, int BookBtn, int Medium, Class<T> Player) {
		Home.findViewById(BookBtn).performClick();
		MediaSelectActivity Select = Next(Home, MediaSelectActivity.class);
		shadowOf((ListView) Select.findViewById(android.R.id.list)).performItemClick(Medium);
		BookIndexActivity Index = Next(Select, BookIndexActivity.class);
		ListView Toc = (ListView) Index.findViewById(R.id.Main_index_listView);
		// Two clicks at position 0: the first opens the folder and refills the same list view with
		// its pages, the second opens the page listed first.
		shadowOf(Toc).performItemClick(0);
		shadowOf(Toc).performItemClick(0);
		return Next(Index, Player);
	}

	static String Text(Activity a, int Id) {
		return ((TextView) a.findViewById(Id)).getText().toString();
	}

	/**
	 * Writes a one-byte file at Path under external storage, creating parent folders, and returns
	 * the absolute path the player should pick up instead of the server address.
	 */
	static String Downloaded(String Path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), Path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1 }); // an empty file counts as a failed download
		return f.getAbsolutePath();
	}

	@Test
	public void AudioPlaysPausesAndSeeksTheDownloadedFileFirst() throws Exception {
		// Registers a 300000 ms duration for the server copy of book 1, page 4, which is why
		// total_time reads 5:00.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/media/1/4.mp3"), new ShadowMediaPlayer.MediaInfo(300000, 0));
		MainPageActivity Home = StartHome();
		AudioPlayerActivity Audio = OpenLastPage(Home, R.id.hekmat_btn, 1, AudioPlayerActivity.class);
		assertEquals("حکمت/بخش دوم: حکمت عملي/تدبير منزل", Text(Audio, R.id.audio_title));
		assertEquals("5:00", Text(Audio, R.id.total_time));
		// The button shows pause because playback has already started on opening.
		assertEquals(Audio.getString(R.string.pause), Text(Audio, R.id.play_btn));
		Audio.findViewById(R.id.play_btn).performClick();
		assertFalse(Audio.Player.isPlaying());
		assertEquals(Audio.getString(R.string.play), Text(Audio, R.id.play_btn));
		SeekBar Bar = (SeekBar) Audio.findViewById(R.id.audio_seekbar);
		// With 2:30 expected, progress 50 stands for half of the 5:00 track; the current time
		// shows only after the main looper runs the queued update.
		shadowOf(Bar).getOnSeekBarChangeListener().onProgressChanged(Bar, 50, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("2:30", Text(Audio, R.id.current_time));
		assertEquals(50, Bar.getProgress());
		String Local = Downloaded("mirlec/audio/1/4.mp3");
		// The local file gets its own media info, 60000 ms, so the reopened player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Local), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Audio = OpenLastPage(Home, R.id.hekmat_btn, 1, AudioPlayerActivity.class);
		assertEquals(DataSource.toDataSource(Local), shadowOf(Audio.Player).getDataSource());
	}

	@Test
	public void VideoPlaysTheDownloadedFileFirst() throws Exception {
		MainPageActivity Home = StartHome();
		VideoView Video = (VideoView) OpenLastPage(Home, R.id.mahdaviat_btn, 1, VideoPlayerActivity.class).findViewById(R.id.video_view);
		// With no local file, the video view streams from the server path built from book key 2
		// and page 4.
		assertEquals("http://127.0.0.1:8765/media/2/4.mp4", shadowOf(Video).getVideoPath());
		assertTrue(Video.isPlaying());
		String Local = Downloaded("mirlec/video/2/4.mp4");
		Video = (VideoView) OpenLastPage(Home, R.id.mahdaviat_btn, 1, VideoPlayerActivity.class).findViewById(R.id.video_view);
		assertEquals(Local, shadowOf(Video).getVideoPath());
	}
}

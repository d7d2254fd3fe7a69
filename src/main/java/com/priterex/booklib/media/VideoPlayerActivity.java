/*
 * Plays the video of the page named by the BookInfo extra in a VideoView with a MediaController.
 * The source is chosen the same way as audio: LocalFile with the "video" folder, falling back to
 * the page's Url. The view does the preparing and provides the controls, so no timer or release is
 * kept here, and failures are only printed.
 */
package com.priterex.booklib.media;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.PageContentClass;
import com.priterex.booklib.R;

import java.io.File;

/**
 * Plays the pb:Video of the page BookInfo.BookPageNo with media controls: the downloaded file when
 * it is on storage, else its address.
 */
public class VideoPlayerActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		VideoView Video = (VideoView) findViewById(R.id.video_view);
		Video.setMediaController(new MediaController(this));
		try {
			BookInfoClass BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
			PageContentClass Page = BookInfo.GetPageContent(this);
			setTitle(Page.Title);
			String Path = AudioPlayerActivity.LocalFile(this, "video", BookInfo, Page.VideoInfo.Ext);
			// setVideoPath takes either a local path or a network address as a string.
			Video.setVideoPath(new File(Path).exists() ? Path : Page.VideoInfo.Url);
			// VideoView accepts start before preparation ends and begins playback once it is
			// ready.
			Video.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

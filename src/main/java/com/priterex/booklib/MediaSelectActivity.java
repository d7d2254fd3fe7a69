package com.priterex.booklib;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Lets the user pick text, audio or video for one book, then reports cleared unreads back to the
 * caller.
 */
public class MediaSelectActivity extends MyActivity {

	private GlobalApp App;
	BookInfoClass BookInfo;
	ListView MainList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.media_select_list_view);

		App = getApp();
		
		BookInfo = (BookInfoClass)getIntent().getSerializableExtra("BookInfo");
		
		setTitle(BookInfo.Title);
		
		// Stays canceled unless an opened index reports cleared unreads.
		setResult(RESULT_CANCELED);
		
		MyResources Res = MyGetResources();
		
		final ArrayList<MyMenuItemInfo> MainItems = new ArrayList<MyMenuItemInfo>();
		// Read once, so that the audio rebuild clearing it still lets the video list rebuild too.
		boolean UpdateDownList = App.getSharedBoolean("UpdateDownList" + BookInfo.BookKey, false);
		
		if (BookInfo.Media.HasText)
			MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.text),
					Res.getString(R.string.text_desc), R.drawable.index, MediaTypes.TEXT));
		// When downloads exist, two entries appear: the full audio list and the downloaded-only
		// list.
		if (BookInfo.Media.HasAudio) {
			//check whether downloads are installed in book or not
			if (BookInfo.HasAudioDownloads(this)) {
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.all_audio),
						Res.getString(R.string.audio_desc), R.drawable.audio, MediaTypes.AUDIO));
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.downloaded_audio),
						Res.getString(R.string.downloaded_audio_desc), R.drawable.audio, MediaTypes.DOWNAUDIO));
				// Rebuilds the downloaded index when none exists or when the flag asks for it. The
				// flag is cleared only after a successful rebuild.
				if (!BookInfo.HasDownContent(this, MediaTypes.AUDIO) || UpdateDownList)
					try {
						BookInfo.UpdateDownloadedMediaIndex(this, MediaTypes.AUDIO);
						App.putSharedBoolean("UpdateDownList" + BookInfo.BookKey, false);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			}
			else
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.audio),
						Res.getString(R.string.audio_desc), R.drawable.audio, MediaTypes.AUDIO));
		}
		if (BookInfo.Media.HasVideo) {
			//check whether downloads are installed in book or not
			if (BookInfo.HasVideoDownloads(this)) {
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.all_video),
						Res.getString(R.string.video_desc), R.drawable.video, MediaTypes.VIDEO));
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.downloaded_video),
						Res.getString(R.string.downloaded_video_desc), R.drawable.video, MediaTypes.DOWNVIDEO));
				if (!BookInfo.HasDownContent(this, MediaTypes.VIDEO) || UpdateDownList)
					try {
						BookInfo.UpdateDownloadedMediaIndex(this, MediaTypes.VIDEO);
						App.putSharedBoolean("UpdateDownList" + BookInfo.BookKey, false);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			}
			else
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.video),
						Res.getString(R.string.video_desc), R.drawable.video, MediaTypes.VIDEO));
		}
		
		
		
		MainList = (ListView)findViewById(android.R.id.list);
		
	    ArrayAdapter<MyMenuItemInfo> MyListAdapter = new ArrayAdapter<MyMenuItemInfo>(this, R.layout.list_view_item, R.id.item_title, MainItems) {

            @Override
			public View getView(int position, View convertView, ViewGroup parent) {
                MyMenuItemInfo CurItem = MainItems.get(position);
                
                Drawable DR = MyGetResources().getDrawable(CurItem.IconResID);
                // setCompoundDrawables draws using the drawable's bounds, so they must be set,
                // here to 128 by 128 pixels.
                DR.setBounds(0, 0, 128, 128);
                
                View v = super.getView(position, convertView, parent);
                
                TextView Title = (TextView)v.findViewById(R.id.item_title);
                Title.setCompoundDrawables(null, null, DR, null);
                
                MediaTypes CurMediaType = CurItem.MediaType;
				
				if (CurMediaType == MediaTypes.TEXT)
					Title.setText(GetUnreadTitle(CurItem.Text, BookInfo.Unreads.text));
				
				if (CurMediaType == MediaTypes.AUDIO)
					Title.setText(GetUnreadTitle(CurItem.Text, BookInfo.Unreads.audio));
				
				// Downloaded-only lists never show an unread badge.
				if (CurMediaType == MediaTypes.DOWNAUDIO)
					Title.setText(GetUnreadTitle(CurItem.Text, 0));
				
				if (CurMediaType == MediaTypes.VIDEO)
					Title.setText(GetUnreadTitle(CurItem.Text, BookInfo.Unreads.video));
				
				if (CurMediaType == MediaTypes.DOWNVIDEO)
					Title.setText(GetUnreadTitle(CurItem.Text, 0));
                
                if (CurItem.Desc != null) {
                        
                        Title.setText(App.GetMenuDescSpan(Title.getText(), CurItem.Desc));
                }
                
                return v;
            }
            
          };
	    
	    MainList.setAdapter(MyListAdapter);
	    
	    MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position,
	                    long id) {
	            	
	            	MyMenuItemInfo CurItem = MainItems.get(position);
	            	
	            	int reqCode;
	            	MediaTypes CurMediaType = CurItem.MediaType;
	            	// The request code keeps the DOWNAUDIO/DOWNVIDEO id, even though the extra
	            	// below is mapped to AUDIO/VIDEO. This lets onActivityResult tell the
	            	// downloaded lists apart.
	            	reqCode = CurMediaType.getId();
	            	
	            	//audio and video counters in BookInfo.Unreads are used even for the downloaded lists
	            	
	            	if (CurMediaType == MediaTypes.DOWNAUDIO) {
	            		BookInfo.IsDownloadedList = true;
	            		CurMediaType = MediaTypes.AUDIO;
	            	}
	            	else if (CurMediaType == MediaTypes.DOWNVIDEO) {
	            		BookInfo.IsDownloadedList = true;
	            		CurMediaType = MediaTypes.VIDEO;
	            	}
	            	else
	            		BookInfo.IsDownloadedList = false;
	            	
	    			Intent intent = new Intent(MediaSelectActivity.this, BookIndexActivity.class);
	    			
					intent.putExtra("TocMediaType", CurMediaType);
					intent.putExtra("BookInfo", BookInfo);
					intent.putExtra("TocTitle", BookInfo.Title + " / " + CurItem.Text);
					// Downloaded-only lists start with zero unreads.
					intent.putExtra("Unreads", BookInfo.IsDownloadedList ? 0 : BookInfo.Unreads.GetUnreadVal(CurMediaType));
					
					startActivityForResult(intent, reqCode);
	            }
	      });
	}

	@Override
	protected void onActivityResult(int mediaTypeId, int clearedUnreads, Intent data) {
		//do not call super!
		
		if (clearedUnreads != RESULT_CANCELED) {
			
			MediaTypes TocMediaType = MediaTypes.Construct(mediaTypeId);
			
			// Results from downloaded-only lists are ignored because they were opened with zero
			// unreads.
			if (TocMediaType == MediaTypes.DOWNAUDIO || TocMediaType == MediaTypes.DOWNVIDEO)
				return;
			
			BookInfo.Unreads.MinusUnreads(clearedUnreads, TocMediaType);
			BookInfo.UpdateUnread(this);
			
			App.AllUreads -= clearedUnreads;
			
			// Returns the whole Unreads object so MainIndexActivity replaces its copy instead of
			// subtracting a second time.
			setResult(clearedUnreads, new Intent().putExtra("Unreads", BookInfo.Unreads));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (MainList != null)
			MainList.invalidateViews();
	}
	
	/**
	 * Adds an unread badge when val is above 0. Otherwise Title is parsed as HTML and must be a
	 * String, or the cast throws.
	 */
	Spanned GetUnreadTitle(CharSequence Title, int val) {
		return val > 0 ? App.GetUnreadSpan(Title, val) : Html.fromHtml(
				(String)Title);
	}
}

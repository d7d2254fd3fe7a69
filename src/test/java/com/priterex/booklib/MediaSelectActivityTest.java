/*
 * Robolectric tests of the media choice screen for the book behind the home button hekmat_btn.
 * Rows are single TextViews reading "<medium> (n)\n<description>". Download creates a file where
 * LocalFile looks for book folder 1, which adds downloaded-media rows. The tests check badges, the
 * unread counts saved after the contents report a clear, the downloaded-audio list, and the
 * rebuild of downloaded lists when the UpdateDownList1 flag is set.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.db.MyDBHelper;
import com.priterex.mirlec.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MediaSelectActivityTest extends AppTest {

	static String Row(ListView List, int i) {
		// The badge and the description share one text, joined by a newline.
		return ((TextView) List.getAdapter().getView(i, null, List)).getText().toString();
	}

	static void Download(String Medium, String Name) throws Exception {
		File Folder = new File(Environment.getExternalStorageDirectory(), "mirlec/" + Medium + "/1");
		Folder.mkdirs();
		Files.write(new File(Folder, Name).toPath(), new byte[] {1});
	}

	static MediaSelectActivity OpenBookOne() {
		MyActivity Home = StartHome();
		Home.findViewById(R.id.hekmat_btn).performClick();
		return Next(Home, MediaSelectActivity.class);
	}

	@Test
	public void ChoiceShowsBadgesAndSavesTheUnreadsTheIndexCleared() {
		MediaSelectActivity Choice = OpenBookOne();
		ListView List = Choice.MainList;
		// This book has text and audio only, so two rows are shown.
		assertEquals(2, List.getAdapter().getCount());
		assertEquals(Choice.getString(R.string.text) + " (2)\n" + Choice.getString(R.string.text_desc), Row(List, 0));
		assertEquals(Choice.getString(R.string.audio) + " (1)\n" + Choice.getString(R.string.audio_desc), Row(List, 1));
		shadowOf(List).performItemClick(1);
		IntentForResult Started = shadowOf(Choice).getNextStartedActivityForResult();
		// The chosen medium travels to the contents as TocMediaType.
		assertEquals(MediaTypes.AUDIO, Started.intent.getSerializableExtra("TocMediaType"));
		BookIndexActivity Index = Robolectric.buildActivity(BookIndexActivity.class, Started.intent).setup().get();
		shadowOf(Index.MainList).performItemClick(1); // folder 1 (newest first), whose page 2 is unheard
		shadowOf(Index).clickMenuItem(R.id.menu_clear_all);
		// The result is delivered by hand, as the contents screen was built separately.
		shadowOf(Choice).receiveResult(Started.intent, shadowOf(Index).getResultCode(), shadowOf(Index).getResultIntent());
		assertEquals(Choice.getString(R.string.audio) + "\n" + Choice.getString(R.string.audio_desc), Row(List, 1));
		// Only the audio count reaches 0, and the two text unreads stay.
		assertEquals("2,0,0,0", App().FromBookKey(Choice, "1").Unreads.Str());
		// The app-wide total falls to 4 along with the book's audio count.
		assertEquals(4, App().AllUreads);
	}

	@Test
	public void DownloadedAudioGetsItsOwnIndexedList() throws Exception {
		Download("audio", "1.mp3");
		MediaSelectActivity Choice = OpenBookOne();
		ListView List = Choice.MainList;
		assertEquals(3, List.getAdapter().getCount());
		// A downloaded audio file splits audio into an "all" row, which keeps the badge, and a
		// downloaded row.
		assertTrue(Row(List, 1).startsWith(Choice.getString(R.string.all_audio) + " (1)"));
		assertTrue(Row(List, 2).startsWith(Choice.getString(R.string.downloaded_audio) + "\n"));
		shadowOf(List).performItemClick(2);
		BookIndexActivity Index = Next(Choice, BookIndexActivity.class);
		assertEquals(MediaTypes.AUDIO, Index.TocMediaType);
		// The downloaded row opens the same contents screen, flagged as a downloaded list.
		assertTrue(Index.BookInfo.IsDownloadedList);
		assertEquals(1, Index.MyListAdapter.getCount());
		assertEquals("1", Index.MyListAdapter.getItem(0).PageNo); // the downloaded page, its lone folder opened
		MyDBHelper dbh = new MyDBHelper(Index);
		dbh.UpdateDownList(1, Index.BookInfo.TocIDs, MediaTypes.AUDIO);
		assertEquals(1, dbh.GetDownloadCount(1, MediaTypes.AUDIO)); // the same helper, after the update
	}

	@Test
	public void AnAskedRebuildRenewsBothDownloadedListsEvenInABookWithoutFolders() throws Exception {
		MyActivity Home = StartHome();
		BookInfoClass Book = App().FromBookKey(Home, "1");
		// The digits 1110 mean text, audio and video are present, none has unread pages, and there
		// is no app.
		Book.Media = new MediaInfo(1110);
		Intent In = new Intent(App(), MediaSelectActivity.class).putExtra("BookInfo", Book);
		Download("audio", "1.mp3");
		Download("video", "1.mp4");
		// The first open builds the downloaded lists while only page 1 of each medium exists.
		Robolectric.buildActivity(MediaSelectActivity.class, In).setup();
		Download("video", "3.mp4");
		// Page 3 video is added after that build, and the flag asks the next open to rebuild.
		App().putSharedBoolean("UpdateDownList1", true);
		Robolectric.buildActivity(MediaSelectActivity.class, In).setup();
		assertEquals(4, new MyDBHelper(Home).GetDownloadCount(1, MediaTypes.VIDEO)); // pages 1 and 3, with their folders
		// Book 1's rows with PageNo '-1' are deleted before another rebuild is asked for.
		new MyDBHelper(Home).IntiDB().execSQL("delete from bookContent where BookID=1 and PageNo='-1'");
		App().putSharedBoolean("UpdateDownList1", true);
		// The choice still shows five rows: text, plus an all row and a downloaded row for both
		// audio and video.
		assertEquals(5, Robolectric.buildActivity(MediaSelectActivity.class, In).setup().get().MainList.getAdapter().getCount());
	}
}

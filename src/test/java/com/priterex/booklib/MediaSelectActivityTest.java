package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.mirlec.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MediaSelectActivityTest extends AppTest {

	static String Row(ListView List, int i) {
		return ((TextView) List.getAdapter().getView(i, null, List)).getText().toString();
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
		assertEquals(2, List.getAdapter().getCount());
		assertEquals(Choice.getString(R.string.text) + " (2)\n" + Choice.getString(R.string.text_desc), Row(List, 0));
		assertEquals(Choice.getString(R.string.audio) + " (1)\n" + Choice.getString(R.string.audio_desc), Row(List, 1));
		shadowOf(List).performItemClick(1);
		IntentForResult Started = shadowOf(Choice).getNextStartedActivityForResult();
		assertEquals(MediaTypes.AUDIO, Started.intent.getSerializableExtra("TocMediaType"));
		BookIndexActivity Index = Robolectric.buildActivity(BookIndexActivity.class, Started.intent).setup().get();
		shadowOf(Index.MainList).performItemClick(1); // folder 1 (newest first), whose page 2 is unheard
		shadowOf(Index).clickMenuItem(R.id.menu_clear_all);
		shadowOf(Choice).receiveResult(Started.intent, shadowOf(Index).getResultCode(), shadowOf(Index).getResultIntent());
		assertEquals(Choice.getString(R.string.audio) + "\n" + Choice.getString(R.string.audio_desc), Row(List, 1));
		assertEquals("2,0,0,0", App().FromBookKey(Choice, "1").Unreads.Str());
		assertEquals(4, App().AllUreads);
	}

	@Test
	public void DownloadedAudioGetsItsOwnIndexedList() throws Exception {
		File Folder = new File(Environment.getExternalStorageDirectory(), "mirlec/audio/1");
		Folder.mkdirs();
		Files.write(new File(Folder, "1.mp3").toPath(), new byte[] {1});
		MediaSelectActivity Choice = OpenBookOne();
		ListView List = Choice.MainList;
		assertEquals(3, List.getAdapter().getCount());
		assertTrue(Row(List, 1).startsWith(Choice.getString(R.string.all_audio) + " (1)"));
		assertTrue(Row(List, 2).startsWith(Choice.getString(R.string.downloaded_audio) + "\n"));
		shadowOf(List).performItemClick(2);
		BookIndexActivity Index = Next(Choice, BookIndexActivity.class);
		assertEquals(MediaTypes.AUDIO, Index.TocMediaType);
		assertTrue(Index.BookInfo.IsDownloadedList);
		assertEquals(1, Index.MyListAdapter.getCount());
		assertEquals("1", Index.MyListAdapter.getItem(0).PageNo); // the downloaded page, its lone folder opened
	}
}

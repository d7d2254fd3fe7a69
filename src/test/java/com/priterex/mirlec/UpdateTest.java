/*
 * Runs the home page's update paths against a live UpdateServer on port 8765. Its data files are
 * copied into a temporary folder for each test, so a test can edit them before the app asks. One
 * test raises the served VerCode to get the new-version offer, one moves a book's Date later to
 * push a data update, and one empties the local tables so the home page fetches all base data.
 * Results are read back through the database, shared preferences and the book index.
 */
package com.priterex.mirlec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.BookIndexActivity;
import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MediaSelectActivity;
import com.priterex.booklib.PageViewActivity;
import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

public class UpdateTest extends AppTest {

	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();
	UpdateServer Server;

	/**
	 * Copies every file from stubs/data so that edits stay in this test's folder; the server
	 * rereads the files on each request.
	 */
	File StartServer() throws Exception {
		File Dir = Tmp.newFolder();
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), new File(Dir, f.getName()).toPath());
		Server = new UpdateServer(8765, Dir);
		Server.Start();
		return Dir;
	}

	/**
	 * Stops the server after each test so the next one can bind the same port again.
	 */
	@After
	public void StopServer() {
		if (Server != null)
			Server.Stop();
	}

	/**
	 * Returns the first column of the first row as a string, using a fresh helper each time.
	 */
	static String Sql(MainPageActivity Home, String Query) {
		return DatabaseUtils.stringForQuery(new MyDBHelper(Home).IntiDB(), Query, null);
	}

	static String Title(ListView List, int i) {
		// getView with a null convertView inflates a new row, so the title reflects the adapter's
		// current data.
		return ((TextView) List.getAdapter().getView(i, null, List).findViewById(R.id.item_title)).getText().toString();
	}

	@Test
	public void ANewerAppVersionOffersItsApk() throws Exception {
		File Dir = StartServer();
		StartHome();
		// With the copied app.txt, only the progress dialog appears, with no new-version prompt.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no other dialog
		Path App = new File(Dir, "app.txt").toPath();
		// Raising the served VerCode from 1 to 2 is what makes the next home start offer the
		// update.
		Files.writeString(App, Files.readString(App).replace("VerCode=\"1\"", "VerCode=\"2\""));
		MainPageActivity Home = StartHome();
		AlertDialog Dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Home.getString(R.string.new_version), shadowOf(Dlg).getMessage().toString());
		// The positive button opens the apk link through ACTION_VIEW.
		Dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WaitFor(() -> true);
		Intent Get = shadowOf(Home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8765/mirlec.apk", Get.getAction() + " " + Get.getDataString());
	}

	@Test
	public void ADataUpdateBringsTheNewPageUnread() throws Exception {
		Path Books = new File(StartServer(), "books.txt").toPath(); // book 4 comes too, with no new page
		// Moving one book's Date later makes /books send that book line, since the server sends
		// only books dated after the date the app passes.
		Files.writeString(Books, Files.readString(Books).replace("علم\" Media=\"1000\" Date=\"2023", "علم\" Media=\"1000\" Date=\"2024"));
		MainPageActivity Home = StartHome();
		// The new page 5 of book 3 is stored with Media 2000; the full fetch in the last test
		// keeps 1000 for ID 32, and its comment marks that as not unread.
		assertEquals("2000", Sql(Home, "select Media from bookContent where ID=32 and BookID=3 and PageNo='5'"));
		BookInfoClass Book = Home.App.FromBookKey(Home, "3");
		// Book 3 shows two unread in its first slot, while book 4, sent without new pages, stays
		// at zero in all four.
		assertEquals("2,0,0,0", Book.Unreads.Str());
		assertEquals("0,0,0,0", Home.App.FromBookKey(Home, "4").Unreads.Str());
		assertEquals("1,2,3,4,5", App().getSharedString("Pages3", ""));
		assertEquals("2024-06-01 00:00:00", new MyDBHelper(Home).GetAppDate("mirlec"));
		Home.findViewById(R.id.hoze_btn).performClick();
		BookIndexActivity Index = Next(Home, BookIndexActivity.class);
		ListView Toc = (ListView) Index.findViewById(R.id.Main_index_listView);
		// Row 1 opens a folder; its first row then carries the new page's title with a count of
		// one, and opening it reaches page 5.
		shadowOf(Toc).performItemClick(1);
		assertEquals("درس تازه (1)", Title(Toc, 0));
		shadowOf(Toc).performItemClick(0);
		assertEquals("5", ((BookInfoClass) Next(Index, PageViewActivity.class).getIntent().getSerializableExtra("BookInfo")).BookPageNo);
		// Book 3 has text only and opens its contents; the media choice would show the count too
		MediaSelectActivity Select = Robolectric.buildActivity(MediaSelectActivity.class, new Intent().putExtra("BookInfo", Book)).setup().get();
		assertTrue(Title((ListView) Select.findViewById(android.R.id.list), 0).contains("(2)"));
	}

	@Test
	public void WithoutTheServerTheBooksOpenAndAnEmptyListFillsFromIt() throws Exception {
		// No server runs yet, so the update check fails and the books still open from the copied
		// database.
		MainPageActivity Home = StartHome(); // its update check failed quietly
		Home.findViewById(R.id.hekmat_btn).performClick();
		Next(Home, MediaSelectActivity.class);
		new MyDBHelper(Home).IntiDB().execSQL("delete from bookinfo");
		new MyDBHelper(Home).IntiDB().execSQL("delete from bookContent");
		StartServer();
		MainPageActivity Empty = StartHome();
		// getAppBaseData is started because both tables are empty; waiting for FINISHED lets its
		// progress dialog reach 100%.
		WaitFor(() -> Empty.getAppBaseData.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(Home.getString(R.string.updating) + " 100%", shadowOf(Empty.getAppBaseData.pDlg).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no other dialog
		assertEquals("32", Sql(Home, "select count(*) from bookContent"));
		assertEquals("1000", Sql(Home, "select Media from bookContent where ID=32")); // not unread in a full update
		// A further start finds five books again, so the fetched data was stored.
		assertEquals(5, StartHome().BookList.size());
	}
}

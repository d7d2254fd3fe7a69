/*
 * Covers the splash screen and the home page's first-run database work. The splash test checks
 * that leaving or tapping early cancels the timed hand-off to the home page. The database tests
 * read the progress dialog, the app's book counters and the stored page list. They also force a
 * copy failure by putting a directory where the database file goes.
 */
package com.priterex.mirlec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.priterex.booklib.ActivityResult;
import com.priterex.booklib.db.MyDBHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

public class StartActivityTest extends AppTest {

	@Test
	public void SplashOpensHomeOnATapAndBackLeaves() throws Exception {
		StartActivity Left = Robolectric.buildActivity(StartActivity.class).setup().get();
		Left.onBackPressed();
		assertTrue(Left.isFinishing());
		StartActivity Tapped = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A tap finishes the splash and opens the home page at once.
		Tapped.findViewById(R.id.search_btn).performClick();
		assertTrue(Tapped.isFinishing());
		Next(Tapped, MainPageActivity.class);
		// Past the time the timer would fire, neither splash starts another activity, so the
		// pending start was dropped in both cases.
		Thread.sleep(Left.SPLASH_TIME + 500);
		WaitFor(() -> true);
		assertNull(shadowOf(Left).getNextStartedActivity());
		assertNull(shadowOf(Tapped).getNextStartedActivity());
	}

	@Test
	public void FirstRunCopiesTheDatabaseAndNumbersThePages() {
		MainPageActivity Home = StartHome();
		assertEquals(5, Home.BookList.size());
		assertEquals(5, App().NoBooks);
		assertEquals(5, App().AllUreads);
		// Pages1 holds book 1's page numbers, comma-joined in order.
		assertEquals("1,2,3,4", App().getSharedString("Pages1", ""));
		ProgressDialog Dlg = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
		// The message ends on step 6 of 6, the last preparation step.
		assertEquals(Home.getString(R.string.preparing) + " (6/6)", shadowOf(Dlg).getMessage().toString());
		MyDBHelper dbh = new MyDBHelper(Home);
		assertTrue(dbh.LastDBExists());
		// A second start finds the database and copies nothing
		dbh.IntiDB().execSQL("delete from bookinfo where BookKey='5'");
		dbh.close();
		// Only four books come back, so the second start read the existing database rather than
		// copying a fresh one that still holds book 5.
		assertEquals(4, StartHome().BookList.size());
	}

	@Test
	public void AFailedCopyShowsTheError() {
		File DBFile = RuntimeEnvironment.getApplication().getDatabasePath("mirlec.db");
		DBFile.mkdirs(); // a folder where the database should be
		// With IsAppLib set, the failed copy ends with the FROM_PARSILIBAPP result once the dialog
		// is dismissed.
		Intent FromLibrary = new Intent(App(), MainPageActivity.class).putExtra("IsAppLib", true);
		MainPageActivity Home = Robolectric.buildActivity(MainPageActivity.class, FromLibrary).setup().get();
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog Dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Home.getString(R.string.db_copy_error), shadowOf(Dlg).getMessage().toString());
		Dlg.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		WaitFor(() -> true);
		assertTrue(Home.isFinishing());
		assertEquals(ActivityResult.FROM_PARSILIBAPP.value(), shadowOf(Home).getResultCode());
	}
}

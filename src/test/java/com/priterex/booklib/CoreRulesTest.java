/*
 * Plain checks of the rules that the screens rely on: media digits, unread counts, date strings,
 * the solar date, blob decompression and app-page parsing. No screen is started; a bare MyActivity
 * is built only where a context is needed.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.priterex.booklib.db.Compress;
import com.priterex.booklib.db.MyDBHelper;
import com.priterex.booklib.db.SolarCalendar;
import com.priterex.mirlec.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CoreRulesTest extends AppTest {

	@Test
	public void MediaPacksOneDigitPerMediumAndClearsOnlyUnreadDigits() {
		// One digit per medium, in the order text, audio, video, app: 0 is absent, 1 is present
		// and read, 2 is present with unread.
		MediaInfo Media = new MediaInfo(2120);
		assertTrue(Media.HasText && Media.HasAudio && Media.HasVideo && !Media.HasApp && Media.HasMoreThanOnMedia());
		assertTrue(Media.HasUnread(MediaTypes.TEXT) && Media.HasUnread(MediaTypes.VIDEO) && !Media.HasUnread(MediaTypes.AUDIO));
		Media.ClearUnread(MediaTypes.TEXT);
		Media.ClearUnread(MediaTypes.AUDIO);
		// Text drops from 2 to 1, and audio, already 1, stays 1, giving 1120.
		assertEquals(1120, Media.packed());
		assertFalse(new MediaInfo(2000).HasMoreThanOnMedia());
		// A lone 2 is the app digit, so the app medium alone is unread.
		assertTrue(new MediaInfo(2).HasUnread(MediaTypes.APP));
	}

	@Test
	public void UnreadsRoundTripAndSubtractPerMedium() {
		// Counts are listed as text, audio, video, app.
		Unreads Counts = new Unreads("2,1,0,3".getBytes());
		Counts.MinusUnreads(1, MediaTypes.TEXT);
		Counts.MinusUnreads(1, MediaTypes.VIDEO);
		// Video goes from 0 to -1: subtraction is not clamped, and the negative value survives the
		// round trip.
		assertEquals("1,1,-1,3", new Unreads(Counts.Str().getBytes()).Str());
		assertEquals(3, Counts.GetUnreadVal(MediaTypes.APP));
		// The total sums all four counts, negatives included: 1 + 1 − 1 + 3 = 4.
		assertEquals(4, Counts.All());
		// Missing trailing counts are read as 0.
		assertEquals("5,0,0,0", new Unreads("5".getBytes()).Str());
	}

	@Test
	public void DatesRoundTripAndTurnSolar() {
		// The date text format is year-month-day and 24-hour time, and it round-trips unchanged.
		assertEquals("2024-06-01 13:05:00", TocIDClass.GetFormattedDate(TocIDClass.GetDate("2024-06-01 13:05:00")));
		SolarCalendar Day = new SolarCalendar(TocIDClass.GetDate("2024-01-01 00:00:00"));
		assertEquals("1402/10/11", Day.year + "/" + Day.month + "/" + Day.date);
		Day = new SolarCalendar(TocIDClass.GetDate("2024-03-20 12:00:00"));
		// This day is the solar new year, so the reduced day of year is 0.
		assertEquals("1403/1/1", Day.year + "/" + Day.month + "/" + Day.date);
	}

	@Test
	public void CompressIsTheInverseOfGetBlob() {
		String Text = "<p>حکمت در لغت به معناي استواري است</p>";
		MatrixCursor c = new MatrixCursor(new String[] {"Text"});
		c.addRow(new Object[] {Compress.compress(Text)});
		c.moveToFirst();
		MyDBHelper dbh = new MyDBHelper(Robolectric.buildActivity(MyActivity.class).get());
		assertEquals(Text, dbh.GetBlob(c, "Text"));
		// A column that the cursor lacks yields an empty string rather than an error.
		assertEquals("", dbh.GetBlob(c, "Title"));
	}

	@Test
	public void AnAppPageKeepsItsMarkupBesideItsStringArrays() throws Exception {
		MyActivity Context = Robolectric.buildActivity(MyActivity.class).get();
		PageContentClass Page = new PageContentClass(Context, "t", "<pb:App Key=\"k\" VerCode=\"2\" Size=\"1\"/><p>متن</p>"
				+ "<string-arrays><string-array name=\"a\"><item>x</item></string-array></string-arrays>", "1", null);
		// Both the pb:App tag and the string-arrays block are removed from Content, and the block
		// is parsed into a map from array name to items.
		assertEquals("<p>متن</p>", Page.Content);
		assertEquals("{a=[x]}", Page.AppInfo.StringArrays.toString());
	}
}

/*
 * Robolectric tests of the contents screen, opened from the home button and from the media choice.
 * Rows flattens the adapter into "ID:title|" text, so a regex can check order, ids and "(n)"
 * unread badges together. Open clicks a row by toc ID or by position and returns the intent it
 * started. The tests walk folders, step back out, filter with search and clear marks. They also
 * check the result code and TocMediaType handed back to the caller, and that cleared marks stay
 * cleared on reopening.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.media.AudioPlayerActivity;
import com.priterex.mirlec.AppTest;
import com.priterex.mirlec.MainPageActivity;

import org.junit.Test;

/** The table of contents as its callers open it: a home button and the media choice. */
public class BookIndexActivityTest extends AppTest {

	/**
	 * Each row is built afresh with a null convertView. Items that are not toc entries get no
	 * "ID:" prefix, so media rows appear as titles only.
	 */
	static String Rows(ListView List) {
		String s = "";
		for (int i = 0; i < List.getAdapter().getCount(); i++) {
			Object Item = List.getAdapter().getItem(i);
			s += (Item instanceof TocIDClass ? ((TocIDClass) Item).ID + ":" : "")
				+ ((TextView) List.getAdapter().getView(i, null, List).findViewById(R.id.item_title)).getText() + "|";
		}
		return s;
	}

	/** Clicks the row of the toc entry ID, or the row at -ID - 1, and returns what it started. */
	static Intent Open(Activity From, ListView List, int ID) {
		for (int i = 0; i < List.getAdapter().getCount(); i++)
			if (ID == -i - 1 || List.getAdapter().getItem(i) instanceof TocIDClass && ((TocIDClass) List.getAdapter().getItem(i)).ID == ID) {
				List.performItemClick(List.getAdapter().getView(i, null, List), i, i);
				WaitFor(() -> true);
				// Peeking leaves the intent queued, so a later Next can still take the activity it
				// started.
				return shadowOf(From).peekNextStartedActivity();
			}
		// The message carries the whole row text, so a missing ID can be traced to what was
		// actually listed.
		throw new AssertionError("no row " + ID + " in " + Rows(List));
	}

	@Test
	public void TextBookContentsOpenFoldersAndPagesAndFilter() {
		MainPageActivity Home = StartHome();
		Home.findViewById(R.id.hoze_btn).performClick();
		BookIndexActivity Index = Next(Home, BookIndexActivity.class);
		ListView L = Index.MainList;
		assertEquals("حوزه", Index.getTitle());
		// The top level holds exactly folders 16 and 13, and neither has a badge.
		assertTrue(Rows(L), Rows(L).matches("16:[^|(]+\\|13:[^|(]+\\|"));
		Open(Index, L, 13);
		// Inside folder 13, entry 15 is read and entry 14 has one unread page.
		assertTrue(Rows(L), Rows(L).matches("15:[^|(]+\\|14:[^|]+ \\(1\\)\\|"));
		Open(Index, L, 14);
		assertEquals("1", ((BookInfoClass) Next(Index, PageViewActivity.class).getIntent().getSerializableExtra("BookInfo")).BookPageNo);
		// Reading page 1 clears 14's badge in the same list.
		assertFalse(Rows(L).contains("("));
		// Result code 1 with TocMediaType TEXT tells the opener which medium lost an unread.
		assertEquals(1, shadowOf(Index).getResultCode());
		assertEquals(MediaTypes.TEXT, shadowOf(Index).getResultIntent().getSerializableExtra("TocMediaType"));

		Index.onBackPressed();
		// Back inside a folder steps up to the top level instead of finishing.
		assertTrue(Rows(L), Rows(L).startsWith("16:") && !Index.isFinishing());
		((SearchView) shadowOf(Index).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("روش", false);
		// The query narrows the list to one row, which is still folder 16.
		WaitFor(() -> L.getAdapter().getCount() == 1);
		assertTrue(Rows(L).startsWith("16:"));
		Index.onBackPressed();
		// At the top level, back finishes the screen.
		assertTrue(Index.isFinishing());

		// The mark stays cleared when the contents open again.
		Home.findViewById(R.id.hoze_btn).performClick();
		BookIndexActivity Again = Next(Home, BookIndexActivity.class);
		Open(Again, Again.MainList, 13);
		assertFalse(Rows(Again.MainList).contains("("));
	}

	@Test
	public void AudioEntryOfTheMediaChoiceOpensThePlayer() {
		MainPageActivity Home = StartHome();
		Home.findViewById(R.id.hekmat_btn).performClick();
		MediaSelectActivity Media = Next(Home, MediaSelectActivity.class);
		// Media rows are not toc entries, so the audio row is clicked by position (-2 is the
		// second row).
		Open(Media, Media.MainList, -2);
		BookIndexActivity Index = Next(Media, BookIndexActivity.class);
		// The title joins the book's name and the chosen medium.
		assertEquals("حکمت / صوت", Index.getTitle());
		Open(Index, Index.MainList, 1);
		// Page 2 is unread as audio, page 1 only as text.
		assertTrue(Rows(Index.MainList).matches("3:[^|]+ \\(1\\)\\|2:[^|(]+\\|"));
		Open(Index, Index.MainList, 3);
		// Toc entry 3 is page "2", and it opens the audio player rather than the reader.
		assertEquals("2", ((BookInfoClass) Next(Index, AudioPlayerActivity.class).getIntent().getSerializableExtra("BookInfo")).BookPageNo);
	}

	@Test
	public void ClearAllDropsTheMediaBadge() {
		MainPageActivity Home = StartHome();
		Home.findViewById(R.id.hekmat_btn).performClick();
		MediaSelectActivity Media = Next(Home, MediaSelectActivity.class);
		// Before any clearing, the text row shows two unread pages.
		assertTrue(Rows(Media.MainList).startsWith("متن (2)"));
		// The started intent is kept so that the contents' result can be handed back to the choice
		// screen.
		Intent Toc = Open(Media, Media.MainList, -1);
		BookIndexActivity Index = Next(Media, BookIndexActivity.class);
		shadowOf(Index).clickMenuItem(R.id.menu_clear_all);
		assertEquals(0, shadowOf(Index).getResultCode()); // the top level holds only folders
		// Only inside folder 1 does clear-all find pages to clear, and then the code becomes 1.
		Open(Index, Index.MainList, 1);
		shadowOf(Index).clickMenuItem(R.id.menu_clear_all);
		assertFalse(Rows(Index.MainList).contains("("));
		assertEquals(1, shadowOf(Index).getResultCode());
		// The result is delivered by hand, which drops the choice's text badge from 2 to 1.
		shadowOf(Media).receiveResult(Toc, shadowOf(Index).getResultCode(), shadowOf(Index).getResultIntent());
		assertTrue(Rows(Media.MainList).startsWith("متن (1)"));

		Home.findViewById(R.id.hekmat_btn).performClick();
		MediaSelectActivity Again = Next(Home, MediaSelectActivity.class);
		// A fresh choice screen shows the same count, so the cleared state was saved.
		assertTrue(Rows(Again.MainList).startsWith("متن (1)"));
	}
}

/*
 * Robolectric tests of the reader opened from the contents, a bookmark and the last-read list.
 * Read walks home, contents, folder 13 and a page. Shows checks both the pager index and that the
 * window title ends with that page's title. The tests drive the menu's page moves, bookmarking,
 * sharing, search scope, the contents jump, the night and day restarts, and the scroll position
 * kept with the last-read page. SearchTest.ShadowSearch records what a search is started with.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import com.priterex.mirlec.AppTest;
import com.priterex.mirlec.MainPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The reader, opened from the contents, a bookmark and the last-read list. */
public class PageViewActivityTest extends AppTest {

	/** Book 3, folder 13, page PageID, from the contents. */
	static PageViewActivity Read(MainPageActivity Home, int PageID) {
		Home.findViewById(R.id.hoze_btn).performClick();
		BookIndexActivity Index = Next(Home, BookIndexActivity.class);
		BookIndexActivityTest.Open(Index, Index.MainList, 13);
		BookIndexActivityTest.Open(Index, Index.MainList, PageID);
		return Next(Index, PageViewActivity.class);
	}

	static void Shows(PageViewActivity Reader, int Idx) throws Exception {
		WaitFor(() -> true);
		assertEquals(Idx, Reader.pager.getCurrentItem());
		String Title = Reader.getTitle().toString();
		// The title starts with the book name and ends with the title of PageNos[Idx], so it
		// follows the pager.
		assertTrue(Title, Title.startsWith("حوزه/") && Title.endsWith("/" + Reader.BookInfo.GetPageTitle(Reader, Reader.BookInfo.PageNos[Idx])));
	}

	@Test
	@Config(shadows = SearchTest.ShadowSearch.class)
	public void ReaderMovesMarksSharesSearchesAndGoesToTheContents() throws Exception {
		MainPageActivity Home = StartHome();
		// Toc entry 14 is the first page, at index 0.
		PageViewActivity Reader = Read(Home, 14);
		Shows(Reader, 0);
		shadowOf(Reader).clickMenuItem(R.id.menu_setbookmark);
		Shows(Reader, 0);
		// A new bookmark takes the window title as its title.
		assertEquals(Reader.getTitle(), App().GetSharedBookList(Reader, "Mark", true).get(0).MarkTitle);
		// Once the page is marked, the menu offers clearing instead of setting.
		assertTrue(shadowOf(Reader).getOptionsMenu().findItem(R.id.menu_clearbookmark).isVisible());

		Reader.pager.setCurrentItem(2);
		Shows(Reader, 2);
		// The book has four pages (0 to 3). Next on the last page stays at 3, and first and last
		// jump to the ends.
		int[][] Moves = {{R.id.menu_next_page, 3}, {R.id.menu_next_page, 3}, {R.id.menu_prev_page, 2}, {R.id.menu_first_page, 0}, {R.id.menu_last_page, 3}};
		for (int[] Move : Moves) {
			shadowOf(Reader).clickMenuItem(Move[0]);
			Shows(Reader, Move[1]);
		}

		shadowOf(Reader).clickMenuItem(R.id.menu_share);
		// Sharing goes through a chooser, and the send intent travels inside EXTRA_INTENT.
		Intent Share = shadowOf(Reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, Share.getAction());
		assertEquals(Reader.getTitle(), Share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(Share.getStringExtra(Intent.EXTRA_TEXT).length() > 20);

		shadowOf(Reader).clickMenuItem(R.id.menu_Search_in_page);
		// Searching in the page passes the current page number ("4" at index 3); searching in the
		// book passes "-1" and an empty query.
		assertEquals("4", SearchTest.ShadowSearch.AppData.getString("PageNo"));
		shadowOf(Reader).clickMenuItem(R.id.menu_Search_in_book);
		assertEquals("-1", SearchTest.ShadowSearch.AppData.getString("PageNo"));
		assertEquals("", SearchTest.ShadowSearch.Query);

		Home.findViewById(R.id.fav_btn).performClick();
		MainIndexActivity Marks = Next(Home, MainIndexActivity.class);
		BookIndexActivityTest.Open(Marks, Marks.MainList, -1);
		PageViewActivity Marked = Next(Marks, PageViewActivity.class);
		Shows(Marked, 0);
		shadowOf(Marked).clickMenuItem(R.id.menu_clearbookmark);
		Shows(Marked, 0);
		// Clearing removes the only bookmark.
		assertEquals(0, App().GetSharedBookList(Reader, "Mark", true).size());
		assertTrue(shadowOf(Marked).getOptionsMenu().findItem(R.id.menu_setbookmark).isVisible());

		shadowOf(Marked).clickMenuItem(R.id.menu_toc_page);
		// Jumping to the contents finishes the reader and opens the contents with the book's
		// title.
		assertTrue(Marked.isFinishing());
		assertEquals("حوزه", Next(Marked, BookIndexActivity.class).getTitle());
	}

	@Test
	public void NightModeAndBackToTheLastReadPage() throws Exception {
		MainPageActivity Home = StartHome();
		PageViewActivity Reader = Read(Home, 15);
		// Toc entry 15 is the second page, at index 1.
		Shows(Reader, 1);
		shadowOf(Reader).clickMenuItem(R.id.night_mode);
		// Night mode is saved and the reader restarts itself, reopening at the same page.
		assertTrue(App().getSharedBoolean("NightMode", false) && Reader.isFinishing());
		PageViewActivity Night = Next(Reader, PageViewActivity.class);
		Shows(Night, 1);
		WebView Page = ((MyPageAdapter) Night.pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.page_webview);
		assertEquals(0xff000000, shadowOf(Page).getBackgroundColor());
		// The page is written right to left in white on black.
		assertTrue(shadowOf(Page).getLastLoadDataWithBaseURL().data.matches("(?s).*direction:rtl;.*color:#ffffff;background:#000000;.*"));
		shadowOf(Night).clickMenuItem(R.id.day_mode);
		PageViewActivity Day = Next(Night, PageViewActivity.class);
		// Day mode restarts the reader again, with a white background and the setting cleared.
		assertEquals(0xffffffff, ((ColorDrawable) Day.pager.getBackground()).getColor());
		assertFalse(App().getSharedBoolean("NightMode", true));

		Day.pager.setCurrentItem(2);
		WaitFor(() -> true);
		// Robolectric's WebView has no height to scroll, so the scroll is set as a user would leave it.
		ReflectionHelpers.setField(((MyPageAdapter) Day.pager.getAdapter()).getCurrentFragment().getView(), "mScrollY", 50);
		// Leaving with back saves the page and its scroll as last read.
		Day.onBackPressed();
		MainIndexActivity Last = Robolectric.buildActivity(MainIndexActivity.class,
			new Intent(Home, MainIndexActivity.class).putExtra("ListType", R.string.lastread)).setup().get();
		BookIndexActivityTest.Open(Last, Last.MainList, -1);
		PageViewActivity Again = Next(Last, PageViewActivity.class);
		Shows(Again, 2);
		// Reopening from the last-read list lands on page index 2 and hands the saved scroll to
		// the page fragment as ScrollPos.
		assertEquals(50, ((MyPageAdapter) Again.pager.getAdapter()).getCurrentFragment().getArguments().getInt("ScrollPos"));
	}
}

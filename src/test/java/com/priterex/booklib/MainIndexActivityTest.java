/*
 * Robolectric tests of the book-list screen in each kind it serves: all books by default,
 * bookmarks, last read and a series given by SeirList. Helpers build the intent from a ListType
 * string id, render single rows, and compare one cover pixel to prove a row shows its own book's
 * image. Mark saves a bookmark the same way the reader does, so the tests can prepare lists
 * without opening pages. They cover badges, grid and list sizes, search, opening pages at the
 * right index, deletion and the single-book series shortcut.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priterex.mirlec.AppTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainIndexActivityTest extends AppTest {

	/**
	 * The list kind is passed as a string resource id.
	 */
	static Intent List(int Type) {
		return new Intent(App(), MainIndexActivity.class).putExtra("ListType", Type);
	}

	static MainIndexActivity Open(Intent In) {
		// setup runs create, start and resume, so the list is filled on return.
		return Robolectric.buildActivity(MainIndexActivity.class, In).setup().get();
	}

	static Intent Seir(String... Keys) {
		return List(R.string.toc_seir).putExtra("SeirList", new ArrayList<String>(Arrays.asList(Keys)));
	}

	static View Row(MainIndexActivity List, int i) {
		return List.MainList.getAdapter().getView(i, null, List.MainList);
	}

	static String Title(MainIndexActivity List, int i) {
		return ((TextView) Row(List, i).findViewById(R.id.book_list_title)).getText().toString();
	}

	static int Pixel(Drawable d) {
		// Samples a single pixel at (32, 48), so the covers must be BitmapDrawables at least that
		// large. Equal samples stand for the same cover.
		return ((BitmapDrawable) d).getBitmap().getPixel(32, 48);
	}

	/** Each row shows its own book's cover. */
	static void AssertCovers(MainIndexActivity List) {
		for (int i = 0; i < List.MainList.getAdapter().getCount(); i++) {
			String Key = ((BookInfoClass) List.MainList.getAdapter().getItem(i)).BookKey;
			Drawable Shown = ((ImageView) Row(List, i).findViewById(R.id.image_pic)).getDrawable();
			assertEquals(Key, Pixel(BookInfoClass.GetAppImage(List, "img/" + Key + ".jpg")), Pixel(Shown));
		}
	}

	static void Mark(MyActivity Home, String Key, String PageNo, String Title) {
		// Sets the page before saving so that the bookmark records it.
		BookInfoClass Book = App().FromBookKey(Home, Key);
		Book.BookPageNo = PageNo;
		Book.SetSharedBookList(Home, "Mark", Title, true);
	}

	@Test
	public void AllBooksShowBadgesAsListOrGridAndTheSearchFilters() {
		StartHome();
		// In grid mode the cover is 96 wide; in the default list mode it is 48.
		assertEquals(96, Row(Open(List(R.string.toc_all_page).putExtra("IsGridView", true)), 0).findViewById(R.id.image_pic).getLayoutParams().width);
		MainIndexActivity All = Open(new Intent(App(), MainIndexActivity.class));
		assertEquals(48, Row(All, 0).findViewById(R.id.image_pic).getLayoutParams().width);
		assertEquals(5, All.MainList.getAdapter().getCount());
		// Five books are listed, and the first carries three unread pages in its title.
		assertEquals("حکمت (3)", Title(All, 0));
		// searchMenuItem exists only after the options menu has been built.
		WaitFor(() -> All.searchMenuItem != null);
		((SearchView) MenuItemCompat.getActionView(All.searchMenuItem)).setQuery("حوزه", true);
		WaitFor(() -> All.MainList.getAdapter().getCount() == 1);
		assertEquals("حوزه (1)", Title(All, 0));
		shadowOf(All.MainList).performItemClick(0);
		// Opening a book from the all-books list uses request code 2.
		assertEquals(2, shadowOf(All).getNextStartedActivityForResult().requestCode);
		Menu Items = new MenuBuilder(All);
		All.onPrepareOptionsMenu(Items);
		int Count = Items.size();
		// Preparing the menu a second time leaves the item count unchanged, so items are not added
		// again on every prepare.
		All.onPrepareOptionsMenu(Items);
		assertEquals(Count, Items.size());
	}

	@Test
	public void BookmarksFromHomeOpenTheirPageAndLongPressDeletes() {
		MyActivity Home = StartHome();
		Mark(Home, "3", "2", "نشانه");
		Home.findViewById(R.id.fav_btn).performClick();
		ActivityController<MainIndexActivity> Shown = Robolectric.buildActivity(MainIndexActivity.class, shadowOf(Home).getNextStartedActivity()).setup();
		MainIndexActivity Marks = Shown.get();
		assertEquals("نشانه", Title(Marks, 0));
		shadowOf(Marks.MainList).performItemClick(0);
		// The bookmark on page "2" opens the reader at pager index 1.
		assertEquals(1, Next(Marks, PageViewActivity.class).pager.getCurrentItem());
		Mark(Home, "5", "1", "دوم"); // set while reading
		// Pausing and resuming reloads the list, which picks up the mark added meanwhile.
		Shown.pause().resume();
		assertEquals(2, Marks.MainList.getAdapter().getCount());
		AssertCovers(Marks);
		// The long press is consumed and asks for confirmation, and the positive button deletes
		// the row.
		assertTrue(Marks.MainList.getOnItemLongClickListener().onItemLongClick(Marks.MainList, null, 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WaitFor(() -> true);
		assertEquals(1, Marks.MainList.getAdapter().getCount());
		// After the removal, the remaining rows still show their own covers rather than the images
		// of the old positions.
		AssertCovers(Marks);
		// The deletion is saved as well as shown.
		assertEquals(1, App().GetSharedBookList(Marks, "Mark", true).size());
	}

	@Test
	public void LastReadOpensItsPageAndASeriesOfOneOpensItsBook() {
		MyActivity Home = StartHome();
		BookInfoClass Book = App().FromBookKey(Home, "4");
		Book.BookPageNo = "3";
		Book.SetSharedBookList(Home, "Last", "", false);
		MainIndexActivity Last = Open(List(R.string.lastread));
		// A last-read row appends the saved page number to the book title.
		assertEquals("علم - صفحه 3", Title(Last, 0));
		shadowOf(Last.MainList).performItemClick(0);
		assertEquals(2, Next(Last, PageViewActivity.class).pager.getCurrentItem());
		MainIndexActivity Seir = Open(Seir("3", "5"));
		assertEquals(2, Seir.MainList.getAdapter().getCount());
		shadowOf(Seir.MainList).performItemClick(1);
		// Opening a book from a series uses request code 1.
		assertEquals(1, shadowOf(Seir).getNextStartedActivityForResult().requestCode);
		MainIndexActivity One = Open(Seir("4"));
		// A series of one book finishes itself and opens that book's contents directly.
		assertTrue(One.isFinishing());
		assertEquals("4", Next(One, BookIndexActivity.class).BookInfo.BookKey);
	}
}

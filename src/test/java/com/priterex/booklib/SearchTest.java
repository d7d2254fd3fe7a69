/*
 * Drives the app's search through Robolectric: from the home page's search button into the
 * search-index activity, from its result list into the page reader, and from the reader's menu
 * into the system search dialog. SearchManager.startSearch is shadowed, so the query and app data
 * bundle it receives land in static fields instead of opening a dialog. The second test feeds that
 * recorded bundle back in an ACTION_SEARCH intent, as the dialog would. Both tests rely on
 * AppTest's StartHome and Next to build activities in the order a user opens them.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.priterex.booklib.db.MyDBHelper;
import com.priterex.mirlec.AppTest;
import com.priterex.mirlec.MainPageActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = SearchTest.ShadowSearch.class)
public class SearchTest extends AppTest {

	/** Keeps what startSearch hands to the search dialog (Robolectric has no searchable info). */
	@Implements(SearchManager.class)
	public static class ShadowSearch {
		/**
		 * Static, so a test can read them without holding the shadow instance; each startSearch
		 * call overwrites both.
		 */
		static String Query;
		static Bundle AppData;

		/**
		 * Replaces the real startSearch, so no search UI opens and only the query and the app data
		 * are recorded.
		 */
		@Implementation
		protected void startSearch(String q, boolean Select, ComponentName From, Bundle AppData, boolean Global) {
			Query = q;
			ShadowSearch.AppData = AppData;
		}
	}

	static SearchView Box(SearchBookIndexActivity Search) {
		return (SearchView) Search.findViewById(R.id.search_query);
	}

	/**
	 * Builds and sets up a search activity from Send and returns its Hits field, so the count
	 * reflects what the activity found for that intent's query and app data.
	 */
	static ArrayList<BookInfoClass> Hits(Intent Send) {
		return Robolectric.buildActivity(SearchBookIndexActivity.class, Send).setup().get().Hits;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void HomeSearchOpensTheHitAndKeepsTheQuery() {
		MainPageActivity Home = StartHome();
		Home.findViewById(R.id.search_btn).performClick();
		SearchBookIndexActivity Search = Next(Home, SearchBookIndexActivity.class);
		// Submitting with true runs the query as if the user pressed search; a word absent from
		// the index ends in the not_found toast.
		Box(Search).setQuery("نيستواژه", true);
		assertEquals(Search.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
		// The surrounding spaces are trimmed before searching, which is why the reader later
		// receives the query without them.
		Box(Search).setQuery(" معرفت ", true);
		ListView List = (ListView) Search.findViewById(R.id.Main_index_listView);
		assertEquals(1, List.getCount());
		assertEquals("حوزه - هدف حوزه", List.getAdapter().getItem(0));
		shadowOf(List).performItemClick(0);
		Intent Open = Next(Search, PageViewActivity.class).getIntent();
		assertEquals("معرفت", Open.getStringExtra("Query"));
		BookInfoClass Page = (BookInfoClass) Open.getSerializableExtra("BookInfo");
		assertEquals("3/2", Page.BookKey + "/" + Page.BookPageNo);
		// The last query comes back in the search box and in the home's search key, for a one-book app
		assertEquals("معرفت", Box(Robolectric.buildActivity(SearchBookIndexActivity.class).setup().get()).getQuery().toString());
		// With several books installed, onSearchRequested returns false; once every book but key 3
		// is deleted, a fresh home page calls startSearch with the last query and a BookInfoArray
		// holding book 3.
		assertFalse(Home.onSearchRequested());
		new MyDBHelper(Home).IntiDB().execSQL("delete from bookinfo where BookKey<>'3'");
		StartHome().onSearchRequested();
		assertEquals("معرفت", ShadowSearch.Query);
		assertEquals("3", ((ArrayList<BookInfoClass>) ShadowSearch.AppData.getSerializable("BookInfoArray")).get(0).BookKey);
	}

	@Test
	public void ReaderSearchesItsBookOrItsPage() throws Exception {
		BookInfoClass Book = App().FromBookKey(StartHome(), "1");
		Book.BookPageNo = "2";
		PageViewActivity Reader = Robolectric.buildActivity(PageViewActivity.class, new Intent().putExtra("BookInfo", Book)).setup().get();
		// The search dialog sends ACTION_SEARCH to the app's searchable activity, with the reader's app data
		PackageManager Pm = App().getPackageManager();
		Intent Send = new Intent(Intent.ACTION_SEARCH).setPackage(App().getPackageName()).putExtra(SearchManager.QUERY, "اخلاق");
		// The intent must resolve to the activity named in the manifest's default_searchable
		// meta-data, or the dialog's intent would not reach the search activity.
		assertEquals(Pm.getApplicationInfo(App().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"),
				Pm.resolveActivity(Send, 0).activityInfo.name);
		// The page item's app data gives no hit on the reader's page 2, while the book item's
		// gives one on page 3, so the app data scopes the search.
		shadowOf(Reader).clickMenuItem(R.id.menu_Search_in_page);
		assertEquals(0, Hits(Send.putExtra(SearchManager.APP_DATA, ShadowSearch.AppData)).size());
		shadowOf(Reader).clickMenuItem(R.id.menu_Search_in_book);
		assertEquals("اخلاق", ShadowSearch.Query);
		// putExtra changes and returns the same intent, so this call replaces the APP_DATA left
		// from the page-level search.
		ArrayList<BookInfoClass> Hits = Hits(Send.putExtra(SearchManager.APP_DATA, ShadowSearch.AppData));
		assertEquals(1, Hits.size());
		assertEquals("1/3", Hits.get(0).BookKey + "/" + Hits.get(0).BookPageNo);
	}
}

/*
 * Shows a book's pages one per screen in a ViewPager, opened with a serialized BookInfo and an
 * optional search Query from the launching Intent. Each page change updates BookInfo.BookPageNo
 * and the activity title, and the menu is rebuilt from them, so the bookmark, share and back-press
 * code all rely on the listener having run for the visible page. Night mode is a preference stored
 * in the SharedPreferences file named by AppKey; switching it restarts the activity. On back
 * press, the current page and scroll offset are saved to the "Last" list.
 */
package com.priterex.booklib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PageViewActivity extends MyActivity {

	ViewPager pager;
	BookInfoClass BookInfo;
	/**
	 * When non-empty, the page was opened from a search, and the search and table-of-contents
	 * items are taken off the menu.
	 */
	String Query;
	/**
	 * Set by the page listener to the fragment of the page last selected.
	 */
	public MyWebFragment CurFragment=null;
	GlobalApp App;
	String AppKey;
	
	class MyPageChangeListener implements ViewPager.OnPageChangeListener
	{

		public MyPageChangeListener() {
			super();
		}

		@Override
		public void onPageSelected(int pos) {

			// BookPageNo is kept equal to the visible page's number; the bookmark-clear action
			// reads it.
			String CurPageNo=BookInfo.PageNos[pos];
			BookInfo.BookPageNo=CurPageNo;

			// The fragment is fetched with the pager's current item, which matches pos once the
			// selection has taken effect.
			MyWebFragment CurFr=(MyWebFragment)((MyPageAdapter)pager.getAdapter()).getItem(pager.getCurrentItem());
			CurFragment=CurFr;
			setTitle(CurFr.PageTitle);
			// Rebuilding the menu lets onPrepareOptionsMenu show the bookmark state of the new
			// page.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		final Handler h=new Handler();
		// The overlay action bar is hidden after 1500 ms; failures there are only logged.
		h.postDelayed(new Runnable() {
			public void run() {
				try {
					getSupportActionBar().hide();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
		setContentView(R.layout.page_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		BookInfo=(BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		Query=getIntent().getStringExtra("Query");
		// FillPageNos must run before the adapter is built, because the page count and every index
		// lookup use PageNos.
		BookInfo.FillPageNos(this);
		App=getApp();
		AppKey=App.getAppKey();

		pager = (ViewPager) findViewById(R.id.pager);
		MyPageChangeListener PageChangeListener=new MyPageChangeListener();
		pager.setOnPageChangeListener(PageChangeListener);
		// Keeps one page on each side of the current one alive.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(new MyPageAdapter(getSupportFragmentManager(),BookInfo.PageNos.length,this));

		pager.setCurrentItem(BookInfo.PageIDIdx);
		// Index 0 is current already, so setCurrentItem fires no onPageSelected for it.
		if(BookInfo.PageIDIdx==0 && BookInfo.PageNos.length>0)
			PageChangeListener.onPageSelected(0);

		SharedPreferences Prefs=getSharedPreferences(AppKey, MODE_PRIVATE);
		boolean IsNightMode=Prefs.getBoolean("NightMode", false);
        if(IsNightMode){
        	pager.setBackgroundColor(Color.BLACK);
        }
        else
        {
        	pager.setBackgroundColor(Color.WHITE);
        }
	}

	String GetCurPageTitle(View v)
	{
		// The page title is the activity title set in onPageSelected; the View argument is not
		// used.
		return (String) getTitle();
	}
	
	String GetCurPageTitle()
	{
		return (String) getTitle();
	}

	@Override
	public boolean onSearchRequested()
	{
		// "-1" is the same value the search-in-book menu item passes, rather than a page number.
		return DoSearch("-1");
	}
	
	boolean DoSearch(String PageNo)
	{
		Bundle appData = new Bundle();
		ArrayList<BookInfoClass> BookInfoArray=new ArrayList<BookInfoClass>();
		BookInfoArray.add(BookInfo);
		appData.putSerializable("BookInfoArray", BookInfoArray);
		appData.putString("PageNo", PageNo);
		String LastQuery=getSharedPreferences(AppKey, MODE_PRIVATE).getString("SearchQuery", "");
		// The last saved query is filled in and selected, and the search stays local, not global.
		// The book travels in a one-element list under "BookInfoArray".
		startSearch(LastQuery, true, appData, false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_page_view_rtl, menu);
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int CurItem=pager.getCurrentItem();
		// Exactly one of the set and clear bookmark items is shown, chosen by whether the current
		// page is marked; night and day mode below work the same way.
		boolean IsMarkedCurPage=BookInfo.IsMarkedCurPage(this,BookInfo.PageNos[CurItem]);
		if(IsMarkedCurPage)
		{
    		menu.findItem(R.id.menu_setbookmark).setVisible(false);
    		menu.findItem(R.id.menu_clearbookmark).setVisible(true);
		}
		else
		{
    		menu.findItem(R.id.menu_setbookmark).setVisible(true);
    		menu.findItem(R.id.menu_clearbookmark).setVisible(false);
		}

		boolean IsNightMode=App.getSharedBoolean("NightMode",false);
    	if(IsNightMode){
    		menu.findItem(R.id.night_mode).setVisible(false);
    		menu.findItem(R.id.day_mode).setVisible(true);
    	}
		else
		{
    		menu.findItem(R.id.night_mode).setVisible(true);
    		menu.findItem(R.id.day_mode).setVisible(false);
		}

		if(Query!=null && !Query.equals(""))
		{
			menu.removeItem(R.id.menu_Search_in_page);
			menu.removeItem(R.id.menu_Search_in_book);
			menu.removeItem(R.id.menu_toc_page);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This local pager hides the field of the same name.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int CurItem=pager.getCurrentItem();
		String PageNo=BookInfo.PageNos[CurItem];
		// Each check below is independent; an item id matches at most one. Prev and next are
		// bounds-checked, so on the first page prev does nothing.
		if(item.getItemId()==R.id.menu_prev_page && CurItem>0) pager.setCurrentItem(CurItem-1,true);

		if(item.getItemId()==R.id.menu_next_page && CurItem<pager.getAdapter().getCount()-1) pager.setCurrentItem(CurItem+1,true);
		if(item.getItemId()==R.id.menu_first_page) pager.setCurrentItem(0,true);
		if(item.getItemId()==R.id.menu_last_page) pager.setCurrentItem(pager.getAdapter().getCount()-1,true);

		if(item.getItemId()==R.id.menu_Search_in_page)
			DoSearch(PageNo);
		
		if(item.getItemId()==R.id.menu_Search_in_book)
			DoSearch("-1");
			
		SharedPreferences Prefs=getSharedPreferences(AppKey, MODE_PRIVATE);
		if(item.getItemId()==R.id.night_mode)
		{
			SharedPreferences.Editor PrefsE=Prefs.edit();
			PrefsE.putBoolean("NightMode", true);
			// commit writes the preference at once, so the restarted activity's onCreate reads the
			// new value for the background colour.
			PrefsE.commit();
			RefreshCurPage();
		}

		if(item.getItemId()==R.id.day_mode)
		{
			SharedPreferences.Editor PrefsE=Prefs.edit();
			PrefsE.putBoolean("NightMode", false);
			PrefsE.commit();
			RefreshCurPage();
		}
		
		if(item.getItemId()==R.id.menu_toc_page)
		{
			// The index screen replaces this one and is opened in text mode.
			finish();
			Intent intent=new Intent(this,BookIndexActivity.class);
			intent.putExtra("BookInfo", BookInfo);
			intent.putExtra("TocMediaType", MediaTypes.TEXT);
			startActivity(intent);
		}

		if(item.getItemId()==R.id.menu_setbookmark)
		{
			BookInfo.SetSharedBookList(this,"Mark", GetCurPageTitle(),true);
			Toast.makeText(this, R.string.bookmark_saved,Toast.LENGTH_SHORT).show();
			supportInvalidateOptionsMenu();
		}

		if(item.getItemId()==R.id.menu_clearbookmark)
		{
			// The page to unmark comes from BookPageNo, which the page listener keeps in step with
			// the visible page.
			App.RemoveSharedBookList(this,BookInfo.BookKey,BookInfo.BookPageNo,"Mark",true);
			Toast.makeText(this, R.string.bookmark_removed,Toast.LENGTH_SHORT).show();
			supportInvalidateOptionsMenu();
		}

		if(item.getItemId()==R.id.menu_share)
		{
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, GetCurPageTitle());
			// The shared text is the current page's HTML content turned into plain text.
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, GetCurPageText().toString());
			startActivity(Intent.createChooser(sharingIntent, MyGetResources().getString(R.string.sharetext)));
		}

		return super.onOptionsItemSelected(item);
	}

	void RefreshCurPage()
	{
		// The page is redrawn by finishing and starting a new instance with the same BookInfo;
		// only that extra is passed.
		finish();
		Intent intent=new Intent(this,PageViewActivity.class);
		intent.putExtra("BookInfo",BookInfo);
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	CharSequence GetCurPageText()
	{
		try {
			// The page content is parsed again from BookInfo; on IO or parse failure the text
			// "Error" is returned instead and would be shared.
			return Html.fromHtml(BookInfo.GetPageContent(this,BookInfo.PageNos[pager.getCurrentItem()]).Content).toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "Error";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return "Error";
		}
	}

	int GetCurPagePos()
	{
		// The current fragment must already have its view created, and it must contain a
		// PageScrollView.
		Fragment CurFr = ((MyPageAdapter)pager.getAdapter()).getCurrentFragment();
		View v=CurFr.getView();
		ScrollView PageScrollView = (ScrollView)v.findViewById(R.id.PageScrollView);
		return PageScrollView.getScrollY();
	}

	@Override
	public void onBackPressed() {
		// The check keeps a book with no pages from indexing into an empty array.
		if(BookInfo.PageNos.length>0)
		{
			// The page number and scroll offset are set on BookInfo before SetSharedBookList is
			// called on it with the "Last" list.
			BookInfo.BookPageNo=BookInfo.PageNos[pager.getCurrentItem()];
			BookInfo.BookScrollPos=GetCurPagePos();
			Fragment CurFr = ((MyPageAdapter)pager.getAdapter()).getCurrentFragment();
			View v=CurFr.getView();
			BookInfo.SetSharedBookList(this,"Last", GetCurPageTitle(v),false);
		}
		super.onBackPressed();
	}
}

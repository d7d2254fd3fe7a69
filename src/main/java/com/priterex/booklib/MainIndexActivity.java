package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priterex.booklib.db.MyDBHelper;
import com.priterex.booklib.media.AudioPlayerActivity;
import com.priterex.booklib.media.VideoPlayerActivity;

import java.util.ArrayList;

/**
 * Shows books as a list or grid; which books depends on the "ListType" extra, a string resource id
 * that also supplies the default title.
 */
public class MainIndexActivity extends MyActivity {
	ListView MainList;
	GlobalApp App;
	String AppKey;
	ArrayList<BookInfoClass> BookList = null;
	ArrayAdapter<BookInfoClass> MyListAdapter = null;
	
	int CurUpdateIdx = -1;
	Drawable[] ImageList;
	int ListTypeID;
	boolean IsGridView = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IsGridView = getIntent().getBooleanExtra("IsGridView", false);
		ListTypeID = getIntent().getIntExtra("ListType", R.string.toc_all_page);
		App = getApp();
		AppKey = App.getAppKey();
		
		// Last-read and bookmark lists always use the row layout, even when a grid was requested.
		if (ListTypeID == R.string.lastread || ListTypeID == R.string.toc_bookmark)
			IsGridView = false;
		
		if (IsGridView)
			setContentView(R.layout.book_list_grid);
		else
			setContentView(R.layout.main_list_view);
		
		String MainTitle = getIntent().getStringExtra("MainTitle");
		
		if (MainTitle == null || MainTitle.equals(""))
			setTitle(MyGetResources().getString(ListTypeID));
		else
			setTitle(MainTitle);

		MyDBHelper dbh = new MyDBHelper(this);
		
		if (ListTypeID == R.string.toc_all_page) {
			BookList = App.GetBookList(dbh, this);
		}
		if (ListTypeID == R.string.lastread) {
			BookList = App.GetSharedBookList(this, "Last", false);
		}
		if (ListTypeID == R.string.toc_bookmark) {
			BookList = App.GetSharedBookList(this, "Mark", true);
		}
		if (ListTypeID == R.string.toc_seir) {
			
			@SuppressWarnings("unchecked")
			ArrayList<String> BookKeys = (ArrayList<String>)getIntent().getSerializableExtra("SeirList");
			BookList = BookInfoClass.GetSeirBookList(this, BookKeys);
			
			// A series with exactly one book skips the list and opens that book. The helper is
			// closed here because this path returns before the later close.
			if (BookList.size() == 1) {
				dbh.close();
				
				finish();
				
				BookList.get(0).GoToBook(MainIndexActivity.this, 0);
				return;
			}
			
		}
		
			
		MainList = (ListView)findViewById(R.id.Main_index_listView);
		
		FillImageList(dbh);
		
		dbh.close();
		
		InitListView();
	}

	
	/**
	 * ImageList is indexed like BookList; each cover is read from "img/<BookKey>.jpg".
	 */
	void FillImageList(MyDBHelper dbh) {
		ImageList = new Drawable[BookList.size()];
		BookInfoClass AppBook = App.FromBookKey(dbh, this, "app");
		
		for (int i = 0; i < BookList.size(); i++)
			ImageList[i] = BookInfoClass.GetAppImage(dbh, AppBook, MainIndexActivity.this, "img/" + BookList.get(i).BookKey + ".jpg");
	}
	
	// Fills ImageList again after BookList has changed, with a helper of its own.
	void FillImageList() {
		MyDBHelper dbh = new MyDBHelper(this);
		FillImageList(dbh);
		dbh.close();
	}
	
	
	void InitListView() {
		
		// ArrayAdapter.clear() empties the list the old adapter wraps, not the new BookList.
		if (MyListAdapter != null)
			MyListAdapter.clear();
		
	    MyListAdapter = new ArrayAdapter<BookInfoClass>(this, IsGridView ? R.layout.book_list_item_grid_pic : R.layout.book_list_item_pic, R.id.book_list_title, BookList) {
		
		    @Override
			public View getView(int position, View view, ViewGroup viewGroup) {
				View v = super.getView(position, view, viewGroup);
		    	
				BookInfoClass CurBook = MyListAdapter.getItem(position);
				// Adapter positions can differ from BookList positions while a search filter is
				// active, so rows are mapped back with indexOf. Equal entries resolve to the first
				// match.
				int RealPos = BookList.indexOf(CurBook);
				
				Drawable DR;
				
				TextView Title = (TextView)v.findViewById(R.id.book_list_title);
				
				// Bookmark and last-read rows show MarkTitle when it is set. Other rows show the
				// title, plus a page suffix unless the page is "0".
				if ((ListTypeID != R.string.toc_bookmark && ListTypeID != R.string.lastread) || CurBook.MarkTitle.equals(""))
					Title.setText(CurBook.Title + (CurBook.BookPageNo.equals("0") ? "" : (" - " + "صفحه " + CurBook.BookPageNo)));
				else
					Title.setText(CurBook.MarkTitle);
				
				ImageView Im = (ImageView)v.findViewById(R.id.image_pic);
				
				try {
					DR = ImageList[RealPos];
				}
				catch (Exception e) {
					// fall back to the launcher icon when no image is available
					DR = MyGetResources().getDrawable(R.drawable.ic_launcher);
				}
				
				Im.setImageDrawable(DR);
				
				// Unread badges appear only in the full book list.
				if (ListTypeID == R.string.toc_all_page) {
					
					int Unreads = BookList.get(RealPos).Unreads.All();
					
					if (Unreads > 0)
						Title.setText(App.GetUnreadSpan(Title.getText(), Unreads));
				}
				
				return v;
		    }
		    
		  };
		  
		MainList.setAdapter(MyListAdapter);
		
		MainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// Only last-read and bookmark entries can be deleted.
				if (ListTypeID == R.string.lastread || ListTypeID == R.string.toc_bookmark) {
					
					int RealPos = BookList.indexOf(MyListAdapter.getItem(position));
					
			        AlertDialog.Builder builder = new AlertDialog.Builder(MainIndexActivity.this);
			        builder.setTitle(R.string.delete);
			        
			        builder.setMessage(R.string.sure_delete)
			                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                    public void onClick(final DialogInterface dialog, final int id) {
			                    	// The stored entry is removed first, then the in-memory row,
			                    	// then the view is refreshed; "Mark" or "Last" selects the
			                    	// store.
			                    	App.RemoveSharedBookList(MainIndexActivity.this,
			                    			BookList.get(RealPos).BookKey, BookList.get(RealPos).BookPageNo,
			    							ListTypeID == R.string.toc_bookmark ? "Mark" : "Last", ListTypeID == R.string.toc_bookmark);
			                    	BookList.remove(RealPos);
			                    	FillImageList();
			                    	MyListAdapter.notifyDataSetChanged();
			                        dialog.dismiss();
			                        Toast.makeText(MainIndexActivity.this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
			                    }
			                })
			                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			                    public void onClick(final DialogInterface dialog, final int id) {
			                        dialog.dismiss();
			                    }
			                });
			        AlertDialog alert = builder.create();
			        alert.show();
			        
			        return true;
			    }
			        
					return false;
				}
				
			});
		
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				int RealPos = BookList.indexOf(MyListAdapter.getItem(position));
				
				BookInfoClass CurBook = BookList.get(RealPos);
				
				// Full and series lists open through GoToBook with the BookList index.
				// onActivityResult reads that index back as the request code.
				if (ListTypeID == R.string.toc_seir || ListTypeID == R.string.toc_all_page) {
					
					CurBook.GoToBook(MainIndexActivity.this, RealPos);
					
					return;
				}
				
				Intent intent;
				
				// Viewer priority: text, then audio, otherwise video.
				if (CurBook.Media.HasText) {
					intent = new Intent(MainIndexActivity.this, PageViewActivity.class);
				}
				else if (CurBook.Media.HasAudio) {
					intent = new Intent(MainIndexActivity.this, AudioPlayerActivity.class);
				}
				else {
					intent = new Intent(MainIndexActivity.this, VideoPlayerActivity.class);
				}
				
				intent.putExtra("BookInfo", CurBook);
				
				// Re-saves this entry under "Last" in the AppKey preferences before opening it.
				if (ListTypeID == R.string.lastread) {

					SharedPreferences preferences = getSharedPreferences(AppKey, MODE_PRIVATE);
					
					CurBook.UpdateSharedBookInfo(preferences, "Last");
				}
				
				startActivity(intent);
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int pos, int clearedUnreads, Intent data) {
		super.onActivityResult(pos, clearedUnreads, data);
		
		if (clearedUnreads != RESULT_CANCELED) {
			
			BookInfoClass CurBook = BookList.get(pos);
			MediaTypes TocMediaType = MediaTypes.TEXT;
			
			// A "TocMediaType" result is subtracted here, along with the app-wide total. An
			// "Unreads" result comes from MediaSelectActivity, which has already adjusted
			// App.AllUreads, so it only replaces this book's counters.
			if (data != null && data.getSerializableExtra("TocMediaType") != null) {
				TocMediaType = (MediaTypes)data.getSerializableExtra("TocMediaType");
				CurBook.Unreads.MinusUnreads(clearedUnreads, TocMediaType);
				CurBook.UpdateUnread(this);
				
				App.AllUreads -= clearedUnreads;
			}
			else if (data != null && data.getSerializableExtra("Unreads") != null) {
				CurBook.Unreads = (Unreads)data.getSerializableExtra("Unreads");
			}
			
			// Passes the cleared count on to this activity's caller.
			setResult(clearedUnreads);
		}
		
	}

	@Override
	public boolean onSearchRequested() {
		
		// Returns true without calling super, so the system search dialog never opens. The inline
		// search expands only when ShowSearchInBookList is "1".
		if (MyGetResources().getString(R.string.ShowSearchInBookList).equals("1") && searchMenuItem != null)
			MenuItemCompat.expandActionView(searchMenuItem);
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    // The menu is prepared again on every invalidation or opening; its items are added once.
	    if (menu.findItem(R.id.search) == null)
	    	inflater.inflate(R.menu.book_index, menu);
	    
	    menu.findItem(R.id.menu_clear_all).setVisible(false);
	    
	    searchMenuItem = menu.findItem(R.id.search);
	    
	    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
	    
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    
	    // Search queries filter the current adapter, which is why rows are mapped back through
	    // indexOf.
	    setAdapter(MyListAdapter);
	    
	    searchView.setOnQueryTextListener(this);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
		
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Last-read and bookmark lists are reloaded on every resume so changes made while reading
		// show up.
		if (ListTypeID == R.string.lastread) {
			if (BookList != null)
				BookList.clear();
			
			BookList = App.GetSharedBookList(this, "Last", false);
			FillImageList();
			
			InitListView();
		}
		
		if (ListTypeID == R.string.toc_bookmark) {
			if (BookList != null)
				BookList.clear();
			
			BookList = App.GetSharedBookList(this, "Mark", true);
			FillImageList();
			
			InitListView();
		}
		
		// Redraws rows so changed unread counts appear in every list type.
		if (MainList != null)
			MainList.invalidateViews();
		
	}
}

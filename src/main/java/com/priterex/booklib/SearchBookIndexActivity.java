package com.priterex.booklib;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

/**
 * Searches the page texts of the books in "BookInfoArray" (all books when none is given), or of the
 * page "PageNo" alone, and lists the hits; a hit opens the reader on its page.
 */
public class SearchBookIndexActivity extends MyActivity {

	ArrayList<BookInfoClass> BookList;
	String PageNo = "-1";
	ArrayList<BookInfoClass> Hits = new ArrayList<BookInfoClass>();
	ListView MainList;
	String Query;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_book_index);
		setTitle(R.string.search);

		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (appData != null) {
			BookList = (ArrayList<BookInfoClass>) appData.getSerializable("BookInfoArray");
			if (appData.getString("PageNo") != null)
				PageNo = appData.getString("PageNo");
		}

		MainList = (ListView) findViewById(R.id.Main_index_listView);
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(SearchBookIndexActivity.this, PageViewActivity.class);
				intent.putExtra("BookInfo", Hits.get(position));
				intent.putExtra("Query", Query);
				startActivity(intent);
			}
		});

		SearchView searchView = (SearchView) findViewById(R.id.search_query);
		searchView.setOnQueryTextListener(this);
		searchView.setQuery(getSharedPreferences(getApp().getAppKey(), MODE_PRIVATE).getString("SearchQuery", ""), false);

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
			onQueryTextSubmit(getIntent().getStringExtra(SearchManager.QUERY));
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Query = query.trim();
		getSharedPreferences(getApp().getAppKey(), MODE_PRIVATE).edit().putString("SearchQuery", Query).commit();

		MyDBHelper dbh = new MyDBHelper(this);
		if (BookList == null)
			BookList = getApp().GetBookList(dbh, this);
		Hits.clear();
		ArrayList<String> Titles = new ArrayList<String>();
		for (BookInfoClass Book : BookList) {
			Cursor c = dbh.GetPageList(Book.BookID);
			while (c.moveToNext()) {
				String CurPageNo = c.getString(0);
				if (!PageNo.equals("-1") && !PageNo.equals(CurPageNo))
					continue;
				Cursor pc = dbh.GetPageContent(Book.BookID, CurPageNo);
				pc.moveToFirst();
				if (dbh.GetBlob(pc, "Text").contains(Query)) {
					BookInfoClass Hit = new BookInfoClass(Book);
					Hit.BookPageNo = CurPageNo;
					Hits.add(Hit);
					Titles.add(Book.Title + " - " + dbh.GetBlob(pc, "Title"));
				}
				pc.close();
			}
			c.close();
		}
		dbh.close();

		MainList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_view_item, R.id.item_title, Titles));
		if (Hits.isEmpty())
			Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}

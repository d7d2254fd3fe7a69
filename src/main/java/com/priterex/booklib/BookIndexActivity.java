package com.priterex.booklib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.media.AudioPlayerActivity;
import com.priterex.booklib.media.VideoPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A book's table of contents for one medium, a level at a time. The number of unreads cleared here
 * goes back as the result code, with the extra "TocMediaType".
 */
public class BookIndexActivity extends MyActivity {

	BookInfoClass BookInfo;
	MediaTypes TocMediaType;
	ListView MainList;
	ArrayAdapter<TocIDClass> MyListAdapter;
	ArrayList<Integer> ParIDs = new ArrayList<Integer>(); // The levels above the one shown
	int CurParID = -1;
	int nCleared = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_view);

		BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		TocMediaType = (MediaTypes) getIntent().getSerializableExtra("TocMediaType");
		String TocTitle = getIntent().getStringExtra("TocTitle");
		setTitle(TocTitle == null ? BookInfo.Title : TocTitle);

		MainList = (ListView) findViewById(R.id.Main_index_listView);
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TocIDClass TocID = MyListAdapter.getItem(position);
				if (TocID.PageNo.equals("-1")) {
					ParIDs.add(CurParID);
					FillList(TocID.ID);
					return;
				}
				if (TocID.Media.HasUnread(TocMediaType)) {
					TocID.ClearUnread(BookIndexActivity.this, TocMediaType);
					SetCleared(1);
				}
				BookInfoClass Page = new BookInfoClass(BookInfo);
				Page.BookPageNo = TocID.PageNo;
				Class<?> Viewer = TocMediaType == MediaTypes.AUDIO ? AudioPlayerActivity.class
						: TocMediaType == MediaTypes.VIDEO ? VideoPlayerActivity.class : PageViewActivity.class;
				startActivity(new Intent(BookIndexActivity.this, Viewer).putExtra("BookInfo", Page));
			}
		});

		FillList(-1);
	}

	void FillList(int ParID) {
		ArrayList<TocIDClass> TocIDs;
		try {
			TocIDs = new ArrayList<TocIDClass>(BookInfo.FillTocIDs(this, ParID, TocMediaType));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			TocIDs = new ArrayList<TocIDClass>();
		}
		// FillTocIDs opens a lone folder itself, so the level shown is that of its entries.
		CurParID = TocIDs.isEmpty() ? ParID : TocIDs.get(0).ParID;

		MyListAdapter = new ArrayAdapter<TocIDClass>(this, R.layout.list_view_item, R.id.item_title, TocIDs) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TocIDClass TocID = getItem(position);
				if (TocID.Media.HasUnread(TocMediaType))
					((TextView) v.findViewById(R.id.item_title)).setText(getApp().GetUnreadSpan(TocID.Title, 1));
				return v;
			}
		};
		MainList.setAdapter(MyListAdapter);
		setAdapter(MyListAdapter);
	}

	void SetCleared(int Cleared) {
		nCleared += Cleared;
		setResult(nCleared, new Intent().putExtra("TocMediaType", TocMediaType));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_index, menu);
		searchMenuItem = menu.findItem(R.id.search);
		((SearchView) MenuItemCompat.getActionView(searchMenuItem)).setOnQueryTextListener(this);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear_all) {
			SetCleared(BookInfo.UpdateAllTocUnreads(this, getApp().getAppKey()));
			MyListAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (ParIDs.isEmpty())
			super.onBackPressed();
		else
			FillList(ParIDs.remove(ParIDs.size() - 1));
	}
}

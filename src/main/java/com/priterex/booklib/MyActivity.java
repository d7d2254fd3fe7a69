package com.priterex.booklib;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

/**
 * The base of every activity: the app, its resources, and the search item that filters a list.
 */
@SuppressWarnings("deprecation")
public class MyActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

	public MenuItem searchMenuItem = null;
	ArrayAdapter<?> FilterAdapter = null;

	public GlobalApp getApp() {
		return (GlobalApp) getApplication();
	}

	public MyResources MyGetResources() {
		return new MyResources(getResources());
	}

	// The adapter that the search item's query filters
	public void setAdapter(ArrayAdapter<?> Adapter) {
		FilterAdapter = Adapter;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return onQueryTextChange(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (FilterAdapter != null)
			FilterAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		return onQueryTextChange("");
	}
}

package com.priterex.booklib;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * The reader's pages: one MyWebFragment per entry of BookInfo.PageNos.
 */
public class MyPageAdapter extends FragmentStatePagerAdapter {

	int Count;
	PageViewActivity context;
	Fragment CurrentFragment = null;

	public MyPageAdapter(FragmentManager fm, int Count, PageViewActivity context) {
		super(fm);
		this.Count = Count;
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		return MyWebFragment.NewInstance(context, context.BookInfo.PageNos[position]);
	}

	@Override
	public int getCount() {
		return Count;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		CurrentFragment = (Fragment) object;
		super.setPrimaryItem(container, position, object);
	}

	public Fragment getCurrentFragment() {
		return CurrentFragment;
	}
}

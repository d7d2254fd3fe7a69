package com.priterex.booklib;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The app's resources as the library reads them.
 */
public class MyResources {
	public Resources res;

	public MyResources(Resources res) {
		this.res = res;
	}

	public String getString(int Id) {
		return res.getString(Id);
	}

	@SuppressWarnings("deprecation")
	public Drawable getDrawable(int Id) {
		return res.getDrawable(Id);
	}
}

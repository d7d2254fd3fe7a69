package com.priterex.booklib;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * One page of the reader: its content as right-to-left HTML in the user's text style, inside
 * PageScrollView; white on black in night mode.
 */
public class MyWebFragment extends Fragment {

	public String PageTitle = "";

	static MyWebFragment NewInstance(PageViewActivity context, String PageNo) {
		BookInfoClass Page = new BookInfoClass(context.BookInfo);
		Page.BookPageNo = PageNo;
		String Content = "";
		try {
			PageContentClass PageContent = Page.GetPageContent(context);
			if (PageContent != null) {
				Page.Title = PageContent.Title;
				Content = PageContent.Content;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyWebFragment Fr = new MyWebFragment();
		Fr.PageTitle = Page.Title;
		Bundle Args = new Bundle();
		Args.putString("Title", Page.Title);
		Args.putString("Content", Content);
		// The page where the reader opens gets back its scroll position.
		Args.putInt("ScrollPos", PageNo.equals(context.BookInfo.BookPageNo) ? context.BookInfo.BookScrollPos : 0);
		Fr.setArguments(Args);
		return Fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PageTitle = getArguments().getString("Title");
		GlobalApp App = ((MyActivity) getActivity()).getApp();
		boolean IsNightMode = App.getSharedBoolean("NightMode", false);
		final ScrollView v = (ScrollView) inflater.inflate(R.layout.page, container, false);
		WebView Browser = (WebView) v.findViewById(R.id.page_webview);
		Browser.setBackgroundColor(IsNightMode ? Color.BLACK : Color.WHITE);
		String Html = "<html><head><style>body{direction:rtl;text-align:right;"
				+ "font-family:" + App.GetEngFontName(App.GetTextFontIdx()) + ";"
				+ "font-weight:" + App.GetEnTextFontBoldName() + ";"
				+ "line-height:" + App.GetTextLineHeight() + ";"
				+ "font-size:" + App.GetTextSizeVal() + ";"
				+ (IsNightMode ? "color:#ffffff;background:#000000;" : "color:#000000;background:#ffffff;")
				+ "}</style></head><body dir=rtl>" + getArguments().getString("Content") + "</body></html>";
		Browser.loadDataWithBaseURL("file:///android_asset/", Html, "text/html", "UTF-8", null);
		final int ScrollPos = getArguments().getInt("ScrollPos");
		v.post(new Runnable() {
			@Override
			public void run() {
				v.scrollTo(0, ScrollPos);
			}
		});
		return v;
	}
}

/*
 * Shows a bundled app page in a WebView, titled from the Title extra. The page named by the Url
 * extra, without ".htm", is read through BookInfoClass.GetAppPageContent and wrapped in a head
 * built from the app's font settings and a matching foot. On an I/O or XML parse failure an empty
 * string is loaded instead.
 */
package com.priterex.mirlec;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.GlobalApp;
import com.priterex.booklib.MyActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class WebPageViewActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage_view);

		String TheTitle = getIntent().getStringExtra("Title");
		if (TheTitle!= null)
			setTitle(TheTitle);
		
		// Must be present, since replace is called on it directly.
		String PageName = getIntent().getStringExtra("Url");
		
		String PageHtml = "";
		
		try {
			// For example, "about.htm" becomes "about"; every ".htm" in the name is removed, not
			// just a final one.
			PageHtml = BookInfoClass.GetAppPageContent(this, PageName.replace(".htm", ""));
			// Head and foot are added only after the content is read, so a failure leaves PageHtml
			// empty.
			PageHtml = GetWebPageHead() + PageHtml + GetWebPageFoot();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		WebView browser = (WebView) findViewById(R.id.content_webview);
		browser.setBackgroundColor(Color.TRANSPARENT);
		// The asset folder as base URL makes relative links and images in the page load from the
		// app's assets.
		browser.loadDataWithBaseURL("file:///android_asset/",	PageHtml, "text/html", "UTF-8", null);

		WebSettings Settings = browser.getSettings();
		Settings.setBuiltInZoomControls(true);
		Settings.setSupportZoom(true);

	}
	
	/**
	 * Styles the text elements right-to-left with the font, weight, line height and size from the
	 * app settings, and opens a content div that GetWebPageFoot closes.
	 */
	String GetWebPageHead(){
		
		GlobalApp App = getApp();

		// Add Page header to each page
		return "<html><head>"
				+"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1256\">"
				+"<style>"
                + "\r\n"
                + "span,p,ul,b,strong,body"
                + "{"
                + "direction:rtl;text-align:right;"
                + "font-family:"+ App.GetEngFontName(App.GetTextFontIdx())+";"
				+ "font-weight:"+ App.GetEnTextFontBoldName() + ";"
                + "line-height:"+App.GetTextLineHeight()+";"
                + "font-size:"+App.GetTextSizeVal()+";"
                + "}"
                +"</style></head>"+
                "<body dir=rtl>" +
                "<div class=\"content\">"
                ;

	}
	
	/**
	 * Closes the div, body and html opened by GetWebPageHead.
	 */
	String GetWebPageFoot(){
		
		return  "</div></body></html>";
	}
	
}

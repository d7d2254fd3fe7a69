package com.priterex.booklib;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An app as a pb:App tag describes it: its key, title, version and package.
 */
public class AppInfoClass implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Key;
	public String Title;
	public int VersionCode;
	public String VersionName;
	public float Size;
	public String ApkName;
	public String PackagePath;
	public String MainPath;
	public HashMap<String, ArrayList<String>> StringArrays;

	public AppInfoClass(String TagStr) throws XmlPullParserException, IOException {
		XmlPullParser parser = PageContentClass.GetParser(TagStr);
		if (parser.getName().equals("pb:App")) {
			Key = parser.getAttributeValue("", "Key");
			Title = parser.getAttributeValue("", "Title");
			VersionCode = Integer.parseInt(parser.getAttributeValue("", "VerCode"));
			VersionName = parser.getAttributeValue("", "VerName");
			Size = Float.parseFloat(parser.getAttributeValue("", "Size"));
			ApkName = parser.getAttributeValue("", "ApkName");
			PackagePath = parser.getAttributeValue("", "PackagePath");
			MainPath = parser.getAttributeValue("", "MainPath");
		}
	}

	public static Date GetAppPackageDate(MyActivity context) throws PackageManager.NameNotFoundException {
		return new Date(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
	}
}

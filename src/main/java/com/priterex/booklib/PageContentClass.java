/*
 * Turns one page's raw markup into display text plus media and app details. The constructor runs
 * four steps in order, each finding an embedded tag with a regular expression, parsing it through
 * GetParser, storing the result in a field and cutting the tag out of Content. FillStringArrays
 * does nothing unless FillApp has already set AppInfo, so FillApp must run first. GetDrawable and
 * GetParser are static and can be called without an instance.
 */
package com.priterex.booklib;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PageContentClass implements Serializable{

	private static final long serialVersionUID = 1L;

	public class VideoInfoClass implements Serializable {
		private static final long serialVersionUID = 1L;
		public String Url;
		float Size;
		String Len;
		public String Ext;
		VideoInfoClass(String TagStr) throws XmlPullParserException, IOException
		{
			// GetParser leaves the parser on the first start tag; if that tag is not pb:Video,
			// every field stays null.
			XmlPullParser parser=GetParser(TagStr);
			if(parser.getName().equals("pb:Video"))
			{
				Url = parser.getAttributeValue("", "url");
				Size = Float.parseFloat(parser.getAttributeValue("", "size"));
				Len = parser.getAttributeValue("", "len");
				if(Url.lastIndexOf('.')==-1)
				{
					Ext=".flv";
				}
				else
				{
					Ext=Url.substring(Url.lastIndexOf('.'));
				}
				// A query such as "a.php?id=3" gives ".php?id=3", which is over four characters,
				// so it falls back to ".flv".
				if(Ext.indexOf(".php?")!=-1 || Ext.length()>4)
				{
					Ext=".flv";
				}
			}	

		}
	}

	public class AudioInfoClass implements Serializable {
		private static final long serialVersionUID = 1L;
		public String Url;
		float Size = 0;
		public String Len;
		public String Ext;
		long QueueID = 0;
		AudioInfoClass(String TagStr) throws XmlPullParserException, IOException
		{
			XmlPullParser parser=GetParser(TagStr);
			if(parser.getName().equals("pb:Audio"))
			{
				Url = parser.getAttributeValue("", "url");
				// A comma decimal such as "1,5" becomes "1.5" before parsing, giving 1.5.
				Size = Float.parseFloat(parser.getAttributeValue("", "size").replace(',', '.'));
				Len = parser.getAttributeValue("", "len");
				if(Url.lastIndexOf('.')==-1)
				{
					Ext=".mp3";
				}
				else
				{
					Ext=Url.substring(Url.lastIndexOf('.'));
				}
				if(Ext.indexOf(".php?")!=-1 || Ext.length()>4)
				{
					Ext=".mp3";
				}
			}	
		}
	}

	enum ApkState 
	{
		NOTDOWNLOADED,
		NOTINSTALLED,
		NEEDUPGRADE,
		UPTODATE
	}

	public String Title;
	public String Content;
	String PageNo;
	int ParID;
	float Ver=0;
	public AudioInfoClass AudioInfo=null;
	public VideoInfoClass VideoInfo=null;
	AppInfoClass AppInfo=null;

	/**
	 * Icon, when not null, is an out-parameter: FillApp puts the page's decoded icon, or null, in
	 * its first slot.
	 */
	PageContentClass(MyActivity context,String Pagetitle, String PageStr,String PageNo, Drawable[] Icon) throws XmlPullParserException, IOException
	{
		Title=Pagetitle;
		Content=PageStr;
		Content=FillAudio(Content);
		Content=FillVideo(Content);
		Content=FillApp(context,Content,Icon);
		Content=FillStringArrays(Content);
		// A page left with only media or app tags shows its title instead of empty text.
		if(Content.trim().equals(""))
			Content=Title;
		this.PageNo=PageNo;
	}

	String FillAudio(String PageStr)
	{
		// The lazy group stops at the first "/>", and because "." does not match line breaks, a
		// tag that spans lines is not found. Only the first match is parsed.
		Pattern P = Pattern.compile("<pb:Audio(.+?)/>");
		Matcher M = P.matcher(PageStr);
		if(M.find())
		{
			try {
				AudioInfo = new AudioInfoClass(M.group(0));
			} catch (Exception e) {
				e.printStackTrace();
			} 
			PageStr=PageStr.replace(M.group(0), "");
		}
		return PageStr.trim();
	}

	String FillVideo(String PageStr)
	{
		Pattern P = Pattern.compile("<pb:Video(.+?)/>");
		Matcher M = P.matcher(PageStr);
		if(M.find())
		{
			try {
				VideoInfo = new VideoInfoClass(M.group(0));
			} catch (Exception e) {
				e.printStackTrace();
			} 
			PageStr=PageStr.replace(M.group(0), "");
		}
		return PageStr.trim();
	}

	String FillStringArrays(String PageStr) throws XmlPullParserException, IOException
	{
		if(AppInfo==null) return PageStr;
		// The greedy group runs from the first opening tag to the last closing tag on the same
		// line.
		Pattern P = Pattern.compile("<string-arrays>(.+)</string-arrays>");
		Matcher M = P.matcher(PageStr);
		if(M.find())
		{
			AppInfo.StringArrays=new HashMap<String, ArrayList<String>>();
			// The parser reads the matched block alone, not the markup around it.
			XmlPullParser parser=GetParser(M.group(0));
			// GetParser left the parser on <string-arrays>, and this step moves past it.
			parser.next();
			int eventType=parser.getEventType();
			String Name="";
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if(parser.getName()!=null && eventType==XmlPullParser.START_TAG && parser.getName().equals("string-array"))
				{
					Name=parser.getAttributeValue(0);
				}

				// Events seen before any string-array start tag create an entry under the empty
				// name.
				if(AppInfo.StringArrays.get(Name)==null)
				{
					AppInfo.StringArrays.put(Name, new ArrayList<String>());
				}
				
				if(eventType==XmlPullParser.TEXT)
				{
					// Each TEXT event is added to the list of the most recent string-array name.
					AppInfo.StringArrays.get(Name).add(parser.getText());
				}
				eventType = parser.next();
			}
			
			PageStr=PageStr.replace(M.group(0), "");
		}
		return PageStr.trim();
	}
	
	String FillApp(MyActivity context,String PageStr, Drawable[] Icon)
	{
		if(Icon!=null)
			Icon[0]=null;
		Pattern P = Pattern.compile("<pb:App(.+?)/>");
		Matcher M = P.matcher(PageStr);
		if(M.find())
		{
			try {
				AppInfo = new AppInfoClass(M.group(0));
				PageStr=PageStr.replace(M.group(0), "");
				M = Pattern.compile("<pb:Icon\\s*>(.+?)</pb:Icon>").matcher(PageStr);
				if(M.find())
				{
					if(Icon!=null)
						Icon[0]=GetDrawable(M.group(1).trim(), context.MyGetResources());
					PageStr=PageStr.replace(M.group(0), "");
				}
			} catch (Exception e) 
			{

			} 
		}
		return PageStr.trim();
	}


	public static Drawable GetDrawable(String IconStr, MyResources Res)
	{
		Drawable CurIcon=null;
		// Null or empty input gives a null Drawable; otherwise the text is read as standard Base64
		// image bytes.
		if(IconStr!=null && !IconStr.equals(""))
		{
			byte[] decodedBytes = Base64.decode(IconStr, Base64.DEFAULT) ;

			CurIcon=new BitmapDrawable(Res.res, (BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length)));
		}
		return CurIcon;
	}

	public static XmlPullParser GetParser(String TagStr) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces off, a prefixed name such as "pb:Video" is reported literally, which is
		// what the callers compare against.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A bare "&" in a URL query would break parsing. An existing "&amp;" becomes "&amp;amp;"
		// and reads back as "&amp;".
		StringReader in = new StringReader(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+TagStr.replaceAll("&", "&amp;"));
		parser.setInput(in);
		// This moves to the first start tag, so getName() returns the outer tag's name straight
		// away.
		parser.nextTag();
		return parser;
	}
}

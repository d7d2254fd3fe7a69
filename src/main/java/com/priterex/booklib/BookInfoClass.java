/*
 * Holds one book's identity and state, built from a database row, a pb:Book XML tag or another
 * instance, and uses it to load pages, titles and images through MyDBHelper. FillTocIDs fills the
 * shared TocIDs list and records tocMediaType, and UpdateAllTocUnreads and GetSeirBookKeys read
 * that list afterwards, so FillTocIDs must run first. FillPageNos fills PageNos and PageIDIdx,
 * which GetPageIdx depends on. Reading position is saved to and restored from SharedPreferences by
 * key strings built from BookKey. GoToBook serializes the instance into an Intent for either the
 * media-select or the book-index activity.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// This class saves all book primary information.
// Most important pieces of datum inside this class is BookID and BookKey

public class BookInfoClass implements Serializable
{
	/**
	 * Serializable because GoToBook puts the whole instance into Intent extras.
	 */
	private static final long serialVersionUID = 1L;

	public String MarkTitle = ""; // Saves string for bookmarks and notes and ...

	/**
	 * Non-numeric keys mark special books: "app" sets IsAppList, and "lec" or "leca" set
	 * IsLecture.
	 */
	public String BookKey = ""; // 'BookKey' is used alot inside program, it is unique for each book
	public String NextKey = ""; // Read from the 'Next' attribute of the book tag

	/**
	 * Written by SetSharedBookList, restored by UpdateSharedBookInfo, and looked up in PageNos by
	 * FillPageNos to set PageIDIdx.
	 */
	public String BookPageNo = "0"; // This field saves current page of book for restore
	public String Title = ""; // Title of book
	
	public int BookID = -1; // 'BookID' is used more than 'BookKey'
	int BookScrollPos = 0; // This is another field to save book view position for restore
	
	public boolean InMainBookList = true; // Set when 'BookKey' is numeric, i.e. the book belongs to the main list
	boolean IsAppList = false; // This flag is set for the 'app' book
	boolean IsLecture = false;

	/**
	 * Set by each FillTocIDs call and read by UpdateAllTocUnreads, so it reflects the last TOC
	 * level that was loaded.
	 */
	MediaTypes tocMediaType;
	
	boolean IsDownloadedList = false; // When set, TOC is filled from downloaded content
	
	public MediaInfo Media; // Info about available media. Audio, Video, Text, External Application
	public java.util.Date Date; // Book Creation date
	/**
	 * Reset to true at the start of each FillTocIDs call and cleared once any visible row is a
	 * page, even a row the media filter then drops.
	 */
	boolean AllFolder = true; // if this is true, it means all book is structured in folders
	
	/**
	 * Written back to the database as a string by UpdateUnread.
	 */
	public Unreads Unreads;
	
	// Main Constructor, it fills Title, BookID, BookKey, ...
	public BookInfoClass(Activity context, Cursor c)
	{
		// The cursor must already sit on a row; columns are found by name, so the query must
		// return Title, ID, BookKey, Media, Date and Unreads.
		Title = c.getString(c.getColumnIndex("Title"));
		BookID = c.getInt(c.getColumnIndex("ID"));
		BookKey = c.getString(c.getColumnIndex("BookKey"));

		try
		{
			// The parse result is discarded and serves only as a numeric test, e.g. "12" gives
			// true and "app" gives false.
			Integer.parseInt(BookKey);
			InMainBookList = true;
		}
		catch (NumberFormatException e)
		{
			InMainBookList = false;
		}
		
		if (!InMainBookList)
		{
			if (BookKey.equals("app"))
				IsAppList = true;
			else if (BookKey.equals("lec") || BookKey.equals("leca"))
				IsLecture = true;
		}

		Media = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
		Date = TocIDClass.GetDate(c.getString(c.getColumnIndex("Date")));
		
		// A null Unreads column gives an empty Unreads; otherwise the string's bytes in the
		// platform default charset are passed on.
		if (c.getString(c.getColumnIndex("Unreads")) != null)
			Unreads = new Unreads(c.getString(c.getColumnIndex("Unreads")).getBytes());
		else
			Unreads = new Unreads();		
	}
	
	// Copy constructor
	public BookInfoClass(BookInfoClass BookInfo)
	{
		// Media, Date and Unreads are shared by reference with the source. NextKey, BookScrollPos,
		// IsDownloadedList and tocMediaType keep their defaults, and TocIDs and PageNos start
		// empty, so FillTocIDs and FillPageNos must be run again.
		BookID = BookInfo.BookID;
		Title = BookInfo.Title;
		BookKey = BookInfo.BookKey;
		InMainBookList = BookInfo.InMainBookList; 
		IsAppList = BookInfo.IsAppList;
		IsLecture = BookInfo.IsLecture; 
		Media = BookInfo.Media;
		Date = BookInfo.Date;
		Unreads = BookInfo.Unreads;

		BookPageNo = BookInfo.BookPageNo;
		TocIDs = new ArrayList<TocIDClass>();
		PageNos = null;
	}
	
	// Constructor using 'pb:Book' xml tag
	public BookInfoClass(String BookTagStr) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = PageContentClass.GetParser(BookTagStr);	
				
		// Fields are set only when the parser's current tag is pb:Book; otherwise the object keeps
		// its defaults, including BookID -1.
		if (parser.getName().equals("pb:Book"))
		{
			Title = parser.getAttributeValue("", "Title");
			// A missing or non-numeric ID or Media attribute throws an unchecked
			// NumberFormatException out of the constructor.
			BookID = Integer.parseInt(parser.getAttributeValue("", "ID"));
			BookKey = parser.getAttributeValue("", "BookKey");

			try
			{
				Integer.parseInt(BookKey);
				InMainBookList = true;
			}
			catch (NumberFormatException e)
			{
				InMainBookList = false;
			}
			
			if (!InMainBookList)
			{
				if (BookKey.equals("app"))
					IsAppList = true;
				else if (BookKey.equals("lec") || BookKey.equals("leca"))
					IsLecture = true;
			}

			NextKey = parser.getAttributeValue("", "Next");
			Media = new MediaInfo(Integer.parseInt(parser.getAttributeValue("", "Media")));
			Date = TocIDClass.GetDate(parser.getAttributeValue("", "Date"));
			Unreads = new Unreads(0);
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Releases the TOC entries when the object is collected.
		if (TocIDs != null)
			TocIDs.clear();
	}  

	////////////////////////////////////////////// Toc Functions //////////////////////////////////////////////
	
	public ArrayList<TocIDClass> TocIDs = new ArrayList<TocIDClass>(); // This is in-memory list of all Page TOCs.
	
	// Used to print each list item in page list
	@Override
	public String toString()
	{
		if (Title != null)
			return Title;
		else
			return " ";
	}
	
	//////////////////////////////////// Unread Functions ///////////////////////////////////////
	
	public void UpdateUnread(MyActivity context)
	{
		MyDBHelper db = new MyDBHelper(context);
		db.UpdateBookUnread(BookID, Unreads.Str());
		db.close();
	}
	
	//////////////////////////////////// Media Functions ///////////////////////////////////////
	
	public MediaTypes GetMediaType()
	{
		// Later checks override earlier ones, so the priority is APP, then VIDEO, then AUDIO, then
		// TEXT; a book with audio and video gives VIDEO. TEXT is returned even when no flag is
		// set.
		MediaTypes TocMediaType = MediaTypes.TEXT;
		
		if (Media.HasText) TocMediaType = MediaTypes.TEXT;
		if (Media.HasAudio) TocMediaType = MediaTypes.AUDIO;				
		if (Media.HasVideo) TocMediaType = MediaTypes.VIDEO;		
		if (Media.HasApp) TocMediaType = MediaTypes.APP;
		return TocMediaType;
	}
	
	//////////////////////////////////////////////// Page Functions ////////////////////////////////////////////////
	
	PageContentClass GetPageContent(MyDBHelper dbh, MyActivity context, String PageNo, Drawable[] Icon, boolean AddTree) throws XmlPullParserException, IOException
	{
		PageContentClass PageContent;
		Cursor c = dbh.GetPageContent(BookID, PageNo);
		// A missing page yields null rather than an exception.
		c.moveToFirst();

		if (c.getCount() == 0)
		{
			c.close();
			PageContent = null;
		}	
		else
		{
			// Set 'ParID'
			int ParID = c.getInt(c.getColumnIndex("ParID"));
			
			String PageStr = dbh.GetBlob(c, "Text");
			String PageTitle = dbh.GetBlob(c, "Title");
			
			c.close();
			
			// An empty page title falls back to the title of an earlier page via GetPrevPageTitle.
			if (PageTitle == null || PageTitle.equals("")) 
				PageTitle = dbh.GetPrevPageTitle(BookID, PageNo);
			
			// With AddTree the result is Tree + PageTitle, and when the app holds more than one
			// book it becomes Title + "/" + Tree + PageTitle.
			if (AddTree)
			{
				String Tree = dbh.GetPageTree(BookID, PageNo, ParID);
				if (context.getApp().NoBooks > 1)
					Tree = Title + "/" + Tree;
				PageTitle = Tree + PageTitle;				
			}
			
			PageContent = new PageContentClass(context, PageTitle, PageStr, PageNo, Icon);
			PageContent.ParID = ParID;
		}
		
		return PageContent;
	}

	public PageContentClass GetPageContent(MyActivity context, String PageNo) throws XmlPullParserException, IOException
	{
		// This overload and the next open their own helper and close it after use; callers that
		// hold a helper should call the package-private version.
		MyDBHelper dbh = new MyDBHelper(context);
		
		PageContentClass PC = GetPageContent(dbh, context, PageNo, null, false);
		dbh.close();
		return PC;
	}	
	
	public PageContentClass GetPageContent(MyActivity context) throws XmlPullParserException, IOException
	{
		MyDBHelper dbh = new MyDBHelper(context);
		
		// BookPageNo is most important page number
		PageContentClass PC = GetPageContent(dbh, context, BookPageNo, null, true);
		dbh.close();
		return PC;
	}	
	
	public static String GetAppPageContent(MyActivity context, String PageKey) throws XmlPullParserException, IOException
	{
		MyDBHelper dbh = new MyDBHelper(context);
		
		String Str = GetAppPageContent(dbh, context, PageKey);
		dbh.close();
		return Str;
	}	
	
	public static String GetAppPageContent(MyDBHelper dbh, MyActivity context, String PageKey) throws XmlPullParserException, IOException
	{
		// Reads from the special "app" book; a missing book or page gives an empty string, never
		// null.
		BookInfoClass AppBook = context.getApp().FromBookKey(dbh, context, "app");
		
		if (AppBook == null)
			return "";
		else
		{
			Cursor c = dbh.GetPageContent(AppBook.BookID, PageKey);
			c.moveToFirst();
	
			if (c.getCount() == 0)
			{
				c.close();
				return "";
			}	
			else
			{
				String PageStr = dbh.GetBlob(c, "Text");
				c.close();
				return PageStr;
			}
		}
	}	
	
	
	///////////////////////////////////////// Get Images From 'app' book ///////////////////////////////////
	
	public static Drawable GetAppImage(MyActivity context, String PageKey)
	{
		MyDBHelper dbh = new MyDBHelper(context);
		BookInfoClass AppBook = context.getApp().FromBookKey(dbh, context, "app");
		
		Drawable DR = GetAppImage(dbh, AppBook, context, PageKey);
		dbh.close();
		return DR;
	}	
	
	public static Drawable GetAppImage(MyDBHelper dbh, BookInfoClass AppBook, MyActivity context, String PageKey)
	{
		Drawable drawable;
		// Keys outside "img/" get the launcher icon.
		if (!PageKey.startsWith("img/"))
			drawable = context.MyGetResources().getDrawable(R.drawable.ic_launcher);
		else
		{
			// The database lookup uses the key without ".jpg", and the extension is added back for
			// the asset fallback: "img/a.jpg" is queried as "img/a" and opened from assets as
			// "img/a.jpg".
			if (PageKey.endsWith(".jpg"))
				PageKey = PageKey.substring(0, PageKey.indexOf(".jpg"));
				
			// Without an app book there is no asset fallback; the launcher icon is used.
			if (AppBook == null)
				drawable = context.MyGetResources().getDrawable(R.drawable.ic_launcher);
			else
			{
				Cursor c = dbh.GetPageContent(AppBook.BookID, PageKey);
				c.moveToFirst();
		
				if (c.getCount() == 0)
				{
					c.close();
					
					// Fall back to the image in assets
					try
					{
						if (!PageKey.endsWith(".jpg"))
							PageKey += ".jpg";

						InputStream IS = context.getAssets().open(PageKey);
						drawable = Drawable.createFromStream(IS, null);
						IS.close();
					}
					catch (IOException e)
					{
						// A missing asset gives null, unlike the other paths, which fall back to
						// the launcher icon.
						drawable = null;
					}						
				}			
				else
				{
					String PageStr = dbh.GetBlob(c, "Text");
					c.close();
					drawable = PageContentClass.GetDrawable(PageStr, context.MyGetResources());
				}
			}
		}
		
		return drawable;
	}

	public String GetPageTitle(MyActivity context, String PageNo) throws UnsupportedEncodingException
	{
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetPageTitle(BookID, PageNo);
		c.moveToFirst();
		String PageTitle;

		// Returns null when the page row is missing, and otherwise the title or an earlier page's
		// title, as GetPageContent does.
		if (c.getCount() == 0)
		{
			c.close();
			db.close();
			PageTitle = null;
		}	
		else
		{
			PageTitle = db.GetBlob(c, "Title");
			c.close();
			
			if (PageTitle == null || PageTitle.equals("")) 
				PageTitle = db.GetPrevPageTitle(BookID, PageNo);
			db.close();
		}
		
		return PageTitle;
	}
	
	/**
	 * Keys take the form Prefix + name + "#" + Key. With PageKey the page is moved into the key,
	 * so no PageNo entry is written; with Prefix "Mark", BookKey "12" and page "5" the book key is
	 * stored under "MarkBookInfo#12@5". The Title parameter shadows the field and must not be
	 * null.
	 */
	public void SetSharedBookList(MyActivity context, String Prefix, String Title, boolean PageKey)
	{
		SharedPreferences preferences = context.getSharedPreferences(context.getApp().getAppKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		String Key = BookKey;
		
		if (PageKey)
			Key += "@" + BookPageNo;
		else
			editor.putString(Prefix + "PageNo#" + Key, BookPageNo);

		//////////////////////////////////// Save Book Info ////////////////////////////////////
		editor.putString(Prefix + "BookInfo#" + Key, BookKey);
		
		if (!Title.equals("")) 
			editor.putString(Prefix + "Title#" + Key, Title);

		//////////////////////////////////// Save Page Info ////////////////////////////////////
		
		editor.putInt(Prefix + "PagePos#" + Key, BookScrollPos);

		// commit writes synchronously before returning.
		editor.commit();
	}
	
	void UpdateSharedBookInfo(SharedPreferences preferences, String Prefix)
	{
		// Reads only entries saved with PageKey false; missing entries give page "0" and scroll
		// position 0.
		BookPageNo = preferences.getString(Prefix + "PageNo#" + BookKey, "0"); // Update 'BookPageNo'
		BookScrollPos = preferences.getInt(Prefix + "PagePos#" + BookKey, 0); // Update 'BookScrollPos'
	}

	public ArrayList<String> GetSeirBookKeys(MyActivity context)
	{
		ArrayList<String> BookKeys = new ArrayList<String>();
		// In a series list each TOC entry's PageNo holds a book key, so this depends on a prior
		// FillTocIDs call.
		for (TocIDClass TocID : TocIDs)
			BookKeys.add(TocID.PageNo);
		return BookKeys;
	}
	
	public static ArrayList<BookInfoClass> GetSeirBookList(MyActivity context, ArrayList<String> BookKeys)
	{
		ArrayList<BookInfoClass> SeirList = new ArrayList<BookInfoClass>();
		GlobalApp App = context.getApp();
		MyDBHelper dbh = new MyDBHelper(context);

		for (String BookKey : BookKeys)
		{
			// Folder entries ("-1") are skipped, and keys with no matching book are dropped
			// silently.
			if (!BookKey.equals("-1"))
			{
				BookInfoClass CurBook = App.FromBookKey(dbh, context, BookKey);
				
				if (CurBook != null)
					SeirList.add(CurBook);
			}
		}					
		
		dbh.close();
		return SeirList;
	}	
	
    /**
     * Recursively sets each folder's Size to the sum of its children; a leaf keeps its own Size.
     * For example, a folder over pages of size 3 and 4 gets 7. Null means the root level (ParID
     * -1), which gives 0 when nothing stands there. Parent links must form a tree or recursion
     * never ends. Every level scans the whole list.
     */
    float GetFolderSize(ArrayList<TocIDClass> TocList, TocIDClass TocItem)
    {
    	float AllSize = 0;
    	boolean HasChild = false;
    	
    	int ParID;
    	if (TocItem == null)
    		ParID = -1;
    	else
    		ParID = TocItem.ID;
    	    	
    	for (TocIDClass TI : TocList)
    	{
    		if (TI.ParID == ParID)
    		{
    			TI.Size = GetFolderSize(TocList, TI);
    			AllSize += TI.Size;
    			HasChild = true;
    		}
    	}
    	
    	if (!HasChild && TocItem != null)
    		AllSize = TocItem.Size;
    	
    	return AllSize;
    }

	public boolean NeedMediaSelect(MyActivity context)
	{
		// Media selection is needed when the book has several media types or when any audio or
		// video files are already downloaded.
		return Media.HasMoreThanOnMedia() || HasAudioDownloads(context) || HasVideoDownloads(context);
	}
	
	boolean HasAudioDownloads(MyActivity context)
	{
		// The path is <external storage>/<app key>/audio/<BookKey>/; the folder must exist and
		// hold at least one file.
		String TocDownloadedAudioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getApp().getAppKey()
				+ "/audio/" + BookKey + "/";						
		
		File BookAudioFolder = new File(TocDownloadedAudioPath);
		return BookAudioFolder.exists() && BookAudioFolder.listFiles().length > 0;		
	}
	
	boolean HasVideoDownloads(MyActivity context)
	{
		String TocDownloadedVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getApp().getAppKey()
				+ "/video/" + BookKey + "/";
		
		File BookVideoFolder = new File(TocDownloadedVideoPath);
		return BookVideoFolder.exists() && BookVideoFolder.listFiles().length > 0;		
	}	
	
	public boolean HasDownContent(MyActivity context, MediaTypes TocMediaType)
	{
		MyDBHelper db = new MyDBHelper(context);
		// True when the database lists any downloaded TOC entries of this media type for the book.
		int Cnt = db.GetDownloadCount(BookID, TocMediaType);
		db.close();
		return Cnt!=0;
	}

	void UpdateDownloadedMediaIndex(MyActivity context, MediaTypes TocMediaType) throws UnsupportedEncodingException
	{
		String LocalBookFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getApp().getAppKey();
		ArrayList<Integer> PageNoList = new ArrayList<Integer>();
		
		String MediaFolderName;
		
		if (TocMediaType == MediaTypes.AUDIO)
			MediaFolderName = "/audio/";
		else
			MediaFolderName = "/video/";
		
		// Rebuilds the downloaded index from the files on disk: files give page numbers, matching
		// TOC rows are kept, folder sizes are summed, and the entries that are not empty are
		// stored.
		File[] TheList = new File(LocalBookFolderPath + MediaFolderName + BookKey + "/").listFiles();
		
		for (File Thefile : TheList)
		{
			// Empty files are deleted and not counted.
			if (Thefile.length() == 0)
				Thefile.delete();
			else
			{
				String TheName = Thefile.getName();
				
				try
				{
					// The text before the first dot is taken as the page number, e.g. "17.mp3"
					// gives 17; names with no dot or a non-numeric prefix are ignored by the
					// catch.
					String s = TheName.substring(0, TheName.indexOf('.'));
					PageNoList.add(Integer.parseInt(s));
				}
				catch (Exception except)
				{
				}				
			}
		}
		
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetAllTocContent(BookID);
		ArrayList<TocIDClass> TheTocIDs = new ArrayList<TocIDClass>();
		while (c.moveToNext())
		{
			TocIDClass TocID = new TocIDClass(db, c, BookID);
			try
			{
				int CurPage = Integer.parseInt(TocID.PageNo);
				// Folders (PageNo "-1") are always kept with size 0 so GetFolderSize can sum their
				// downloaded children; pages are kept only if a file for them exists. The int is
				// autoboxed for indexOf, which compares with equals.
				if (TocID.PageNo.equals("-1") || PageNoList.indexOf(CurPage) != -1)
				{
					if (TocID.PageNo.equals("-1"))
						TocID.Size = 0;
					TheTocIDs.add(TocID);
				}
			}
			catch (Exception except)
			{				
			}
		}
		c.close();
		
		// Sizes are summed upward from the root, so a folder with no downloaded page under it
		// totals 0 and is dropped with the empty pages below.
		GetFolderSize(TheTocIDs, null);
		ArrayList<TocIDClass> TheFinalTocIDs = new ArrayList<TocIDClass>();
		for (TocIDClass TI : TheTocIDs)
		{
			if (TI.Size != 0)
				TheFinalTocIDs.add(TI);
		}
		
		db.UpdateDownList(BookID, TheFinalTocIDs, TocMediaType);
		db.close();
	}

	public TocIDClass GetTocByID(MyDBHelper dbh, MyActivity context, int TocID)
	{
		Cursor c = dbh.GetTocContentByID(BookID, TocID);
		c.moveToFirst();
		
		TocIDClass tidc;
		
		// Gives null when the row is missing or its text cannot be decoded.
		if (c.getCount() == 0)
		{
			c.close();
			tidc = null;
		}	
		else
		{
			try
			{
				tidc = new TocIDClass(dbh, c, BookID);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return null;
			}
			
			c.close();
		}
		
		return tidc;
	}

	ArrayList<TocIDClass> FillTocIDs(MyActivity context, int ParID, MediaTypes TocMediaType) throws UnsupportedEncodingException
	{	
		MyDBHelper dbh = new MyDBHelper(context);		
		ArrayList<TocIDClass> TI = FillTocIDs(dbh, context, ParID, TocMediaType);
		dbh.close();
		return TI;
	}
	
	ArrayList<TocIDClass> FillTocIDs(MyDBHelper dbh, MyActivity context, int ParID, MediaTypes TocMediaType) throws UnsupportedEncodingException
	{	
		GlobalApp App = context.getApp();
		// Entries come in descending order when the EnableBookUpdate resource is "1", except for
		// the app book, which is always ascending.
		boolean EnableBookUpdate = context.MyGetResources().getString(R.string.EnableBookUpdate).equals("1");
		
		Cursor c;
		boolean Ascending;
		
		if (EnableBookUpdate) Ascending = false; else Ascending = true;
		
		if (IsAppList) Ascending = true;
		
		// TocIDs is cleared and reused, so any list returned earlier by this method changes as
		// well.
		TocIDs.clear();
		tocMediaType = TocMediaType;
		AllFolder = true;
		
		if (IsDownloadedList)
		{
			c = dbh.GetTocDownContent(BookID, ParID, TocMediaType, Ascending);
		}
		else
		{
			c = dbh.GetTocContent(BookID, ParID, Ascending);
		}

		while (c.moveToNext())
		{
			TocIDClass TocID = new TocIDClass(dbh, c, BookID);
			// Rows with a null title, or ones the app marks invisible for this book, are skipped.
			if (TocID.Title != null && !App.IsTocInvisible(TocID.ID, BookKey))
			{
				if (!TocID.PageNo.equals("-1"))
					AllFolder = false;
				if (CanAddToc(TocMediaType, TocID))
					TocIDs.add(TocID);
			}
		}
		
		c.close();
		
		// A single folder at this level is opened directly
		if (TocIDs.size() == 1 && TocIDs.get(0).PageNo.equals("-1"))
			return FillTocIDs(dbh, context, TocIDs.get(0).ID, TocMediaType);
		else
			return TocIDs;
	}
	
	boolean CanAddToc(MediaTypes TocMediaType, TocIDClass TocID)
	{
		// An entry passes when both the book and the entry carry the requested media; SEIR lets
		// every entry through.
		return  TocMediaType == MediaTypes.TEXT && Media.HasText && TocID.Media.HasText ||
				TocMediaType == MediaTypes.AUDIO && Media.HasAudio && TocID.Media.HasAudio ||
				TocMediaType == MediaTypes.VIDEO && Media.HasVideo && TocID.Media.HasVideo ||
				TocMediaType == MediaTypes.APP && Media.HasApp && TocID.Media.HasApp ||
				TocMediaType == MediaTypes.SEIR;
	}

	int GetPageIdx(String PageNo)
	{
		// A linear search over PageNos, which FillPageNos must have filled; an unknown page maps
		// to index 0.
		for (int i=0; i < PageNos.length; i++)
			if ((String.valueOf(PageNos[i]).equals(PageNo)))
				return i;
		return 0;
	}
	
	public String[] PageNos = null;
	public int PageIDIdx;
	
	public boolean HasPageNos(String SharedStr)
	{
		return SharedStr != null && !SharedStr.equals("");
	}

	public void FillPageNos(MyActivity context)
	{
		GlobalApp App = context.getApp();
		
		// Page numbers are cached as a shared string under "Pages" + BookID and rebuilt from the
		// database only when that string is empty.
		String SharedStr = App.getSharedString("Pages" + BookID, "");
		if (!HasPageNos(SharedStr))
		{
			MyDBHelper dbh = new MyDBHelper(context);
			SharedStr = App.UpdatePageNos(dbh, context, BookID);
			dbh.close();
		}
	
		PageNos = App.GetPageNos(BookID, SharedStr);
		
		// Set 'PageIDIdx'
		PageIDIdx = GetPageIdx(BookPageNo);		
	}
	
	public int UpdateAllTocUnreads(MyActivity context, String appKey)
	{
		int nClear = 0;
		
		// Clears the unread mark of every page in the current TocIDs for tocMediaType and returns
		// how many were cleared; folders are skipped.
		for (TocIDClass TocID : TocIDs)
		{
			if (!TocID.PageNo.equals("-1") && TocID.Media.HasUnread(tocMediaType))
			{
				TocID.ClearUnread(context, tocMediaType);
				nClear++; 
			}
		}
		
		return nClear;
	}

	public void GoToBook(MyActivity context, int MedRes, int NoMedRes) 
	{
		// The first request code is used for the media-select screen and the second for the book
		// index, so the caller can tell which returned.
		if (NeedMediaSelect(context)) 
		{
			Intent intent = new Intent(context, MediaSelectActivity.class);
    		intent.putExtra("BookInfo", this);
    		context.startActivityForResult(intent, MedRes);
		} 
		else 
		{
			Intent intent = new Intent(context, BookIndexActivity.class);
			intent.putExtra("BookInfo", this);
			intent.putExtra("TocMediaType", GetMediaType());
			context.startActivityForResult(intent, NoMedRes);
		}
	}

	public void GoToBook(MyActivity context, int Res)
	{
		// Uses the same request code whichever activity is started.
		if (NeedMediaSelect(context))
		{
			Intent intent = new Intent(context, MediaSelectActivity.class);
    		intent.putExtra("BookInfo", this);
    		context.startActivityForResult(intent, Res);
		}
		else
		{
			Intent intent = new Intent(context, BookIndexActivity.class);
			intent.putExtra("BookInfo", this);
			intent.putExtra("TocMediaType", GetMediaType());			
			context.startActivityForResult(intent, Res);
		}
	}
	
	public void GoToBook(MyActivity context) 
	{
		// Starts the chosen activity without expecting a result.
		if (NeedMediaSelect(context)) 
		{
			Intent intent = new Intent(context, MediaSelectActivity.class);
    		intent.putExtra("BookInfo", this);
    		context.startActivity(intent);
		} 
		else 
		{
			Intent intent = new Intent(context, BookIndexActivity.class);
			intent.putExtra("BookInfo", this);
			intent.putExtra("TocMediaType", GetMediaType());
			context.startActivity(intent);
		}
	}

	public boolean IsMarkedCurPage(MyActivity context, String PageNo)
	{
		GlobalApp App = context.getApp();
		// Reads the entry SetSharedBookList writes with Prefix "Mark" and PageKey true; the page
		// is marked when the stored value equals this BookKey.
		String MarkKey = App.getSharedString("MarkBookInfo#" + BookKey + "@" + PageNo, "");
		return MarkKey.equals(BookKey);
	}

}

/*
 * Wraps the app's SQLite database of books, their table-of-contents and page rows, download lists
 * and app info, and applies server updates to it. Read methods open a shared handle lazily through
 * IntiDB and return cursors or decoded values, and GetBlob decompresses title and text blobs. An
 * update starts at UpdateAppData, which inside one transaction streams a remote gzip feed through
 * UpdateBooksPages, FillData, DoUpdatePage and UpdatePage, then refreshes bookinfo rows and the
 * app date. TotalUpdateBytes, TotalLen and ServerDate are shared between the parsing steps and
 * UpdateProgress. Several writers close the handle when done, so the next IntiDB call reopens it.
 */
package com.priterex.booklib.db;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Xml;

import com.priterex.booklib.AppInfoClass;
import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MediaInfo;
import com.priterex.booklib.MediaTypes;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.R;
import com.priterex.booklib.TocIDClass;
import com.priterex.booklib.Unreads;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyDBHelper extends SQLiteAssetHelper {
	public MyDBHelper(MyActivity context) {
		// The database file name is the app key in lower case plus ".db", and its version comes
		// from the app, so each app key gets its own file.
		super(context, context.getApp().getAppKey().toLowerCase() + ".db", null ,context.getApp().getDBVersion());
		this.context = context; 
	}

	MyActivity context; 	
	
	/**
	 * Same as the first constructor, but the key and version are passed in rather than read from
	 * the activity's app.
	 */
	public MyDBHelper(MyActivity context,String Key,int dBVersion) {
		super(context, Key.toLowerCase() + ".db", null ,dBVersion);
		this.context = context; 
	}
 
	@Override
	public synchronized void close() {
		if (db != null)
			db.close();
		super.close();
	}
	
	// Blob columns hold gzip-compressed windows-1256 text
	public String GetBlob(Cursor c,String Name){ 
  	    // A null blob, a missing column or a failed read all return an empty string. A
  	    // decompression error is only logged and returns whatever text was decoded before it.
  	    byte[] t;
  	    try{
  		  t = c.getBlob(c.getColumnIndex(Name));
		  if (t == null)
			  return "";
  	     }catch (Exception e){
  		   return ""; 
  	      }
	    
  	    StringBuilder sb = new StringBuilder();		 
  	 	try {
    	  	  ByteArrayInputStream bais = new ByteArrayInputStream(t);
			  GZIPInputStream gzis = new GZIPInputStream(bais);
	       	  // Each 4096-byte chunk is decoded on its own, so a multi-byte sequence split across
	       	  // chunks would be decoded in two pieces.
	       	  int sChunk = 4096;
	          byte[] buffer = new byte[sChunk];			   
	          int length;
			  while ((length = gzis.read(buffer, 0, sChunk)) != -1) {				
		      	 sb.append(new String(buffer, 0, length,"windows-1256"));
		      }
		  	 gzis.close();
	     	 bais.close();    	
		 } 
		 catch (IOException e) {
			   e.printStackTrace();
		 }
	   return sb.toString();
	}
	
	/**
	 * Shared handle used by every query and write; it is null until IntiDB or LastDBExists assigns
	 * it.
	 */
	SQLiteDatabase db = null;

	
	/**
	 * Opens a readable database on first use and reuses it while it stays open.
	 */
	public SQLiteDatabase IntiDB(){
		if (db == null || !db.isOpen())
			db = getReadableDatabase();
		return db;
	}
	
	/**
	 * Needs db to be opened first, and the version string must be an integer or parseInt throws.
	 */
	public void setdbv(String Version) {
		db.setVersion(Integer.parseInt(Version));
	}

	/**
	 * True only when the database file exists and its stored version equals the db_version string
	 * resource. A missing file or any exception, such as a non-numeric resource, gives false.
	 */
	public boolean LastDBExists() {
	 	boolean Result = false;
		try {
			File dbf = new File(mDatabasePath + "/" + mName);
			if (dbf != null && dbf.exists()) {
				// Replaces the shared handle with the one the superclass returns, so later IntiDB
				// calls reuse it while it is open.
				db = this.returnDatabase();
				int dbver = db.getVersion(); 
				int appDBVer = Integer.parseInt(context.MyGetResources().getString(R.string.db_version));
				Result = (appDBVer == dbver);
			}
		} catch (Exception e1) {
			Result = false;
		}
		return Result;
	}

	public Cursor GetBookListCursor(String AppKey, boolean enableBookUpdate) {
		IntiDB(); 
		// With book updates enabled the list keeps insertion order by id, otherwise newest date
		// first with id breaking ties.
		boolean Ascending = enableBookUpdate; 
		return db.rawQuery("select * from bookinfo where AppKey=?" + " order by " + (Ascending ? "id" : "date desc ,id desc")	,new String[]{AppKey.toLowerCase()});
 	}
 
	public Cursor GetBookInfoByKey(String AppKey, String BookKey) {
		IntiDB();
		return db.rawQuery("select * from bookinfo where AppKey=? and BookKey=?",new String[]{AppKey.toLowerCase(), String.valueOf(BookKey)});
	}
	 
	public Cursor GetBookInfoByID(String AppKey, int BookID) {
		IntiDB();
		return db.rawQuery("select * from bookinfo where AppKey=? and ID=" + BookID,new String[]{AppKey.toLowerCase()});
	}
	 
	public Cursor GetPageList(int BookID){
	  	IntiDB();
		// Rows whose PageNo is '-1' are excluded, and the cast orders pages numerically, so "10"
		// comes after "9".
		return db.rawQuery("select PageNo,Next from bookContent where BookID="+ BookID + " and PageNo!='-1' order by cast(PageNo as int)",null);
	}
 
	public Cursor GetPageContent(int BookID, String PageKey) {
		IntiDB();
		return db.rawQuery("select Title,Text,ParID from bookContent where BookID=" + BookID + " and PageNo=?",new String[]{String.valueOf(PageKey)});
	}
	 
	public Cursor GetPageTitle(int BookID, String PageNo) {
		IntiDB();
		return db.rawQuery("select Title from BookContent where BookID=" + BookID + " and PageNo=?",new String[]{String.valueOf(PageNo)});
	}
		 
	/**
	 * Returns the first matching row's Text blob as raw bytes, without the decompression GetBlob
	 * applies.
	 */
	public byte[] GetPageText(int BookID, int ID) {
		IntiDB();
 	    Cursor c = db.rawQuery("select Text from BookContent where BookID=" + BookID + " and ID=" + ID,null);
 	    c.moveToFirst(); 
		byte[] Text =  c.getBlob(0);
		c.close();
 		return Text;
	}

	/**
	 * Walks up the parent chain from ParID and prepends each title, giving a root-first path with
	 * a trailing slash. For example, if row 12 is "Chapter" with parent 5 and row 5 is "Part" with
	 * parent -1, ParID 12 yields "Part/Chapter/". The walk also stops early if a parent row is
	 * missing.
	 */
	public String GetPageTree(int BookID, String PageNo, int ParID) {
		IntiDB();
		StringBuilder sb = new StringBuilder(); 
		while (ParID != -1) {
			Cursor c= db.rawQuery("select Title,ParID from bookContent where BookID=" + BookID + " and  ID=" + ParID,null);
 			if (c.getCount() == 0) {
 				c.close();
 				break;
 			}
 			c.moveToFirst();
			sb.insert(0,GetBlob(c,"Title") +"/");
			ParID = c.getInt(c.getColumnIndex("ParID")); 
			c.close();
		}
		return sb.toString();
	}
	 
	public String GetPrevPageTitle(int BookID, String PageNo) {
		// Returns an empty string when PageNo is not an integer. The check is needed because
		// PageNo is placed into the SQL text unquoted.
		String s="";
	  	try {
	  	 	   Integer.parseInt(PageNo);
	  	} catch (Exception e){
			return s; 
 		}	   
	  	
	    IntiDB();
	   	// Picks the nearest page at or before PageNo that has a title. If none matches, the read
	   	// inside GetBlob fails on the empty cursor and yields an empty string.
	   	Cursor c = db.rawQuery("select Title from bookContent where BookID=" +BookID+" and cast(PageNo as int)<="+PageNo+" and title is not null order by cast(PageNo as int) desc limit 1", null);  
		c.moveToFirst();
 		s= GetBlob(c, "Title");
		c.close();
	   
		return s;	
 	}	
	
	public Cursor GetAllTocContent(int BookID) {
		IntiDB();
		return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,VSize,Date from bookContent where BookID="+BookID+" order by BookID, ID",null);  
	}
	
	public Cursor GetTocContentByID(int BookID,int TocID) {
		IntiDB();
		return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,VSize,Date from bookContent where BookID="+BookID + " and ID=" + TocID,null);  
	}
	
	public Cursor GetTocContent(int BookID,int ParID,boolean ascending) {
		IntiDB();
		return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,VSize,Date from bookContent where BookID="+BookID + " and ParID=" + ParID + " order by " + (ascending ? "id" : "date desc,id desc"),null);  
	}
	
	/**
	 * AUDIO reads from DownContent and every other media type from VDownContent. GetDownloadCount
	 * and UpdateDownList pick their table the same way.
	 */
	public Cursor GetTocDownContent(int BookID, int ParID, MediaTypes TocMediaType, boolean ascending) {
		IntiDB();
		String TName = TocMediaType == MediaTypes.AUDIO ? "DownContent" : "VDownContent";
		return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,VSize,Date from " + TName + " where BookID="+BookID + " and ParID=" + ParID + " order by " + (ascending ? "id" : "date desc,id desc"),null);  
	}

	public int GetDownloadCount(int BookID, MediaTypes TocMediaType) {
		IntiDB();
  		String s = TocMediaType == MediaTypes.AUDIO ? "DownContent" : "VDownContent";
  		Cursor c = db.rawQuery("select count(*) from " + s + " where bookid="+BookID,null);
		c.moveToFirst();
		int Cnt = c.getInt(0);
		c.close();
		return Cnt;
	}

	/**
	 * Replaces the book's whole download list. An empty list returns before anything is deleted,
	 * so the existing rows stay.
	 */
	public void UpdateDownList(int BookID,ArrayList<TocIDClass> TheTocIDs,MediaTypes tocMediaType){
		if (TheTocIDs.size() == 0)
			return;
		IntiDB();
		db.beginTransaction();
		
		String TName = tocMediaType == MediaTypes.AUDIO ? "DownContent" : "VDownContent";
		db.execSQL("delete from " + TName + " where BookID=" + BookID);
		
		for (TocIDClass TID: TheTocIDs)
			db.execSQL("insert into "  + TName + " (BookID,ID,Title,ParID,PageNo,Next,Media,Size,VSize,Date) values(?,?,?,?,?,?,?,?,?,?)"
				, new Object[]{BookID,TID.ID,Compress.compress(TID.Title),TID.ParID,TID.PageNo,TID.Unreads,TID.Media.packed(),TID.Size,TID.VSize,TocIDClass.GetFormattedDate(TID.UDate)});
		
		db.setTransactionSuccessful();
		db.endTransaction();
		// Closes the shared handle after committing, so the next IntiDB call reopens it.
		db.close();
	}
	
	public String GetAppDate(String AppKey){
		IntiDB();
		Cursor c = db.rawQuery("select [Date] from AppInfo where AppKey=?",new String[]{AppKey.toLowerCase()});
		c.moveToFirst();
		// Assumes an AppInfo row exists for the key; a null date comes back as an empty string.
		String DateStr = c.getString(0);
		if (DateStr == null)
			DateStr = "";
		c.close();
		return DateStr;
	}
	
	public int GetAppVerCode(String AppKey){
		IntiDB();
		int VerCode = 0;
		try {
			Cursor c = db.rawQuery("select VerCode from AppInfo where AppKey=?", new String[]{AppKey.toLowerCase()});
			// Any failure, including a missing row, makes the version code 0.
			c.moveToFirst();
			VerCode = c.getInt(0);
			c.close();
		}
		catch (Exception e){
			VerCode = 0;
		}
		return VerCode;
	}
	
	public boolean HasAppRec(String AppKey){
		IntiDB();
 		Cursor c = db.rawQuery("select count(*) from AppInfo where AppKey=?",new String[]{AppKey.toLowerCase()});
	    c.moveToFirst();
		String CountStr = c.getString(0);
		if (CountStr == null)
			CountStr = "0";
		c.close();
  	    // The count is read as a string, so anything other than "0" counts as present.
  	    return !(CountStr.equals("0")) ;
 	}
	
	public void InsertAppInfoIfNeed(String AppKey){
		IntiDB();
		if (!HasAppRec(AppKey)) {
 			// The app record is built from the "AppInfo" extra of the activity's intent. Without
 			// that extra nothing is inserted.
 			AppInfoClass AppInfo = (AppInfoClass)context.getIntent().getSerializableExtra("AppInfo");
			if (AppInfo !=null){
			  String sqlcommand = "insert into appinfo (id,appkey,title,vercode,vername,size,apkname,packagepath,mainpath,abouthtm,date,unreads)" +
	 			  	" values(?,?,?,?,?,?,?,?,?,?,?,?)";
			  // This placeholder date is the same value GetAppPersianDate treats as "no date yet"
			  // and turns into an empty string.
			  String DateStr = "1/1/0001 12:00:00 AM";
			  db.execSQL(sqlcommand,new Object[] {1,AppInfo.Key,AppInfo.Title,AppInfo.VersionCode,AppInfo.VersionName,AppInfo.Size,AppInfo.ApkName,AppInfo.PackagePath,
					  AppInfo.MainPath,null,DateStr,null});
  			}
		}
	}

    /**
     * Returns "-1" when no AppInfo row or date exists, and an empty string for the placeholder
     * date or a date none of the three formats can parse. Otherwise it returns the SolarCalendar
     * year/month/day and the time as "year/MM/dd-HH:mm". When book updates are disabled, the date
     * comes from the installed package instead of the table.
     */
    public String GetAppPersianDate(String AppKey, boolean enableBookUpdate) throws ParseException, PackageManager.NameNotFoundException {
    	Date dt = null;
    	String dateStr = null;
    	Locale loc = new Locale("en_US");
    	if (enableBookUpdate ) {
  			IntiDB();
  			Cursor c= db.rawQuery("select [Date] from AppInfo where AppKey=?",new String[]{AppKey.toLowerCase()});
  			if (c.getCount() != 0) {
  			   c.moveToFirst();
  			   dateStr = c.getString(0);
  			}
  			c.close();
  			if (dateStr == null)
  			  return "-1";
  		    if (dateStr.equals("1/1/0001 12:00:00 AM"))
  		    	return "";
      		// Formats are tried in order: "M/d/y h:m:s a" first, then a date alone, then an
      		// ISO-like "yyyy-MM-dd HH:mm:ss". Only the last failure is logged.
      		try{
  			   dt = new SimpleDateFormat("M/d/y h:m:s a",loc).parse(dateStr);
  			}
  		    catch (ParseException e){
  		    	try{
       				 dt = new SimpleDateFormat("M/d/y",loc).parse(dateStr);
       			}
  		    	catch (ParseException e1){
  		    		try{
  		    		  dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",loc).parse(dateStr);	
  		    		}
  		    		catch (ParseException e2){
  		    		  e2.printStackTrace(); 
  		    		}
  		    	}
    	    }
   		    if (dt == null)
   		    	return "";
        }
    	else
    	  dt = AppInfoClass.GetAppPackageDate(context);
       
        SolarCalendar sc = new SolarCalendar(dt);
   	    // Year, month and day come from the SolarCalendar fields, while hours and minutes come
   	    // from the original Date, each zero-padded to two digits.
   	    dateStr = (String.valueOf(sc.year) + "/" + String.format(loc, "%02d", sc.month) + "/" + String.format(loc, "%02d", sc.date)
 	   				+ "-" + String.format(loc, "%02d",dt.getHours()) + ":" + String.format(loc, "%02d", dt.getMinutes()));
  	    
    	return dateStr;
    }
    
    public Unreads UpdateAppData(String AppKey, ArrayList<BookInfoClass> remoteBIs, String remoteUrl, boolean partialUpdate) {
     	Unreads ApplistUnreads = new Unreads();
		IntiDB();  
 		try {
 	 		db.beginTransaction();
 	 		 
     		// The progress counters are reset before streaming, because FillData only sets
     		// TotalLen while it is still zero.
     		TotalUpdateBytes = 0;
     		TotalLen = 0;

    		ArrayList<Integer> textEditedBooks = UpdateBooksPages(remoteUrl,partialUpdate);
    		ApplistUnreads = UpdateBookInfo(AppKey,remoteBIs,textEditedBooks,partialUpdate);
  	 		
  	 		// The app record is inserted if missing before its date is updated; otherwise the
  	 		// following update would match no row.
  	 		InsertAppInfoIfNeed(AppKey);
   	 			 
			// The date of the first feed header that carries SDate is stored; without one, the
			// current time is used instead.
			if (ServerDate != null)
	 		  db.execSQL("update appinfo set [date]=? where AppKey=?",new Object[]{TocIDClass.GetFormattedDate(ServerDate),AppKey.toLowerCase()});
	  		else	
	  		  db.execSQL("update appinfo set [date]=? where AppKey=?",new Object[]{TocIDClass.GetFormattedDate(new Date()),AppKey.toLowerCase()});
  	 		
 	 		db.execSQL("reindex");
    		db.setTransactionSuccessful();
	 		db.endTransaction();
   		} catch (Exception e) {
   			// On any failure the transaction is rolled back and TotalUpdateBytes is set to -1,
   			// which callers can read as the failure marker.
   			db.endTransaction();
   			TotalUpdateBytes = -1;
     		e.printStackTrace();
  		}
		
		// The handle is closed after both success and failure.
		db.close();
		return ApplistUnreads;

	}
	
  	/**
  	 * For each remote book, inserts a bookinfo row or updates the existing one matched by app key
  	 * and book key. Only the row for the book keyed "app" feeds the returned app-list unreads.
  	 */
  	private Unreads UpdateBookInfo(String AppKey,ArrayList<BookInfoClass> remoteBIs, ArrayList<Integer> textEditedBooks, boolean partialUpdate) {
  		Unreads ApplistUnreads = new Unreads();
  		for (BookInfoClass remoteBI :remoteBIs) {
  			Unreads BookUnreads = new Unreads();
   			boolean bookHasNewText = false;
			for (Integer ti: textEditedBooks){
   				if (ti == remoteBI.BookID){
   					bookHasNewText = true;
   					break;
  				} 
 			}
 			// Unreads are recomputed only in a partial update for books whose text changed in the
 			// feed. A failure leaves the book with empty unreads.
 			if (partialUpdate && bookHasNewText){
  				Cursor c = db.rawQuery("select ID,ParID,PageNo,Media from bookContent where BookID=" + remoteBI.BookID + " order by parid,id" ,null);
   				try {
  					BookUnreads = new TocIDClass(-1).FillUnreads(this, db, c, remoteBI);
  					if (remoteBI.BookKey.equals("app"))
  						ApplistUnreads = BookUnreads;
 				    }
  				 catch (Exception e){
   				 }
 			}
			Cursor c = db.rawQuery("select ID from bookinfo where AppKey=? and Bookkey=?",new String[]{AppKey.toLowerCase(), String.valueOf(remoteBI.BookKey)});
 			boolean IsNewBook = c.getCount()==0 ;
 			int BookID = -1;
			if (!IsNewBook){
  			   c.moveToFirst();
 			   BookID = c.getInt(0);
 			}
  			c.close();
  			String sqlcommand ; 
			Object[] params ; 
   			if (IsNewBook){
  			   sqlcommand = "insert into bookinfo (AppKey,ID,BookKey,Next,Title,Media,Date,Unreads) values(?,?,?,?,?,?,?,?)";
 			   params = new Object[]{AppKey.toLowerCase(),remoteBI.BookID,remoteBI.BookKey,remoteBI.NextKey,remoteBI.Title,remoteBI.Media.packed(),TocIDClass.GetFormattedDate(remoteBI.Date),BookUnreads.Str()};
			} else {
				// An existing book keeps its local ID; the remote BookID is used only when
				// inserting a new row.
				sqlcommand = "update bookinfo set Next=?,Title=?,Media=?,Date=?,Unreads=? where ID="+BookID;   
				params = new Object[]{remoteBI.NextKey,remoteBI.Title,remoteBI.Media.packed(),TocIDClass.GetFormattedDate(remoteBI.Date),BookUnreads.Str()};
  			}
			db.execSQL(sqlcommand,params);
		}
  		return ApplistUnreads;
  	}


  	/**
  	 * Posts to the UI thread and writes a percentage into the dialog message, replacing "...". For
  	 * example, 250 of 1000 gives " 25%", and reaching or passing TotalLen shows " 100%".
  	 */
  	void UpdateProgress(){
  		context.runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
					if (TotalUpdateBytes > 0 && TotalUpdateBytes >= TotalLen)
					    pDlg.setMessage(DlgMess.replace("...", " 100%"));
					 else
					    pDlg.setMessage(DlgMess.replace("...", " "+TotalUpdateBytes * 100 / TotalLen+"%"));  		 
				}
 			});
 		}
 	  	
  	/**
  	 * Running count of characters read from the feed; UpdateAppData sets it to -1 on failure.
  	 */
  	public long TotalUpdateBytes = 0;
  	/**
  	 * Total size announced by the first feed header, used as the progress denominator.
  	 */
  	public long TotalLen = 0;
  	Date ServerDate = null; 

   	/**
   	 * Reads the gzip feed line by line as windows-1256 text. Each line starting with "<pb:Page "
   	 * opens a new record, and the lines after it, joined without line breaks, form that record's
   	 * text. Returns the IDs of books whose page text changed.
   	 */
   	ArrayList<Integer> UpdateBooksPages(String RemoteUrl, boolean partialUpdate) throws Exception {
   		ArrayList<Integer> textEditedBooks = new ArrayList<Integer>();
		InputStream IS = new URL(RemoteUrl).openStream();
 		GZIPInputStream gs = new GZIPInputStream(IS);
		 
   		BufferedReader BR = new BufferedReader(new InputStreamReader(gs,"windows-1256"));
 	    ContentItem ci=null;
	  	StringBuilder sb = new StringBuilder();	
 	    while (true) {
			String Line = BR.readLine() ;
  		    if (Line == null)
    			  break;
  		    
   			// Adds each line's character count plus two to account for the line ending readLine
   			// removes.
   			TotalUpdateBytes += Line.length() + 2;
  		     
 		    UpdateProgress();
   			if (Line.startsWith("<pb:Page ")) {
 					// Reaching a new header flushes the previous record before starting the next
 					// one.
 					if (ci!=null)
						DoUpdatePage(sb,ci,textEditedBooks,partialUpdate);
					ci = new ContentItem();
					sb.setLength(0);
					// A header that FillData rejects sets ci to null, so its body lines are
					// dropped until the next valid header.
					if (!FillData(Line,ci))
						ci = null;
  				} else
					if (ci!=null)
						sb.append(Line);
 			} ;

		  // The last record has no following header, so it is flushed here.
		  if (ci!=null ) 
		      DoUpdatePage(sb,ci,textEditedBooks,partialUpdate);
	      
		  BR.close();
		  gs.close();
		  IS.close();
  		  
		 return textEditedBooks;
	}

	/**
	 * Parses a single header line as an XML element and copies its attributes into ci. Any
	 * exception, such as a missing or non-numeric attribute, is logged and returns false.
	 */
	private boolean FillData(String TagStr, ContentItem ci)throws XmlPullParserException, IOException{
		 boolean Result = false;  
 	 	 try {
 	 			XmlPullParser parser = Xml.newPullParser();
		   	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	  	   		// Raw ampersands are escaped so the tag parses as XML. An existing "&amp;" becomes
	  	   		// "&amp;amp;", the parser yields "&amp;", and Html.fromHtml below turns it into
	  	   		// "&".
	  	   		StringReader in = new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + TagStr.replaceAll("&", "&amp;"));
	  	  	     
	  	   		parser.setInput(in);
				parser.nextTag();
		   	    
				 if (parser.getName().equals("pb:Page")){
				   // TotalLen and ServerDate are taken only from the first header that supplies
				   // them, and later headers leave them unchanged.
				   if (TotalLen == 0)
					  TotalLen = Integer.parseInt(parser.getAttributeValue("", "TotalLen"));
				   if (ServerDate == null)
				      ServerDate = TocIDClass.GetDate(parser.getAttributeValue("", "SDate"));
				    
					ci.ID = Integer.parseInt(parser.getAttributeValue("", "ID"));
				    ci.BookID = Integer.parseInt(parser.getAttributeValue("", "BookID"));
				    ci.ParID = Integer.parseInt(parser.getAttributeValue("", "ParID")) ;
				    ci.PageNo = parser.getAttributeValue("", "PageNo");
				    ci.Next = parser.getAttributeValue("", "Next");
				    // A row where both PageNo and Next are "-1" is stored with Next set to "0".
				    if (ci.Next.equals("-1") && ci.PageNo.equals("-1"))
 				      ci.Next = "0";
 	  				ci.IsNew = parser.getAttributeValue("", "New").equals("1");
 				    ci.Media = Integer.parseInt(parser.getAttributeValue("", "Media")) ;
				    ci.Size = Float.parseFloat(parser.getAttributeValue("", "Size"));
		 		    ci.VSize = Float.parseFloat(parser.getAttributeValue("", "VSize"));
					ci.Title = parser.getAttributeValue("", "Title");
		 			ci.Title = Html.fromHtml(ci.Title).toString();
		 			
 					ci.Date = TocIDClass.GetDate(parser.getAttributeValue("", "Date"));
  			   }
  			    Result = true; 
				} catch (Exception e1) {
		    		 e1.printStackTrace();
				}  	 	 
		 return Result;
  	}
	

   /**
    * A non-empty body becomes the page text; an empty body sets Text to null, so UpdatePage leaves
    * the stored text as it is.
    */
   void DoUpdatePage(StringBuilder sb,ContentItem ci,ArrayList<Integer> textEditedBooks, boolean partialUpdate) {
   		if (sb.length()>0){
   		   ci.Text = sb.toString();
   		   // In a partial update, a new row with a numeric PageNo other than "-1" has its Media
   		   // doubled, so 3 becomes 6. A non-numeric PageNo leaves Media unchanged.
   		   if (partialUpdate && !ci.PageNo.equals("-1") && ci.IsNew){
   			   try {
   				 Integer.parseInt(ci.PageNo);
    			 ci.Media *= 2;
   			   } catch (Exception e){
   			   }
   		   }
   		} else
   		   ci.Text = null;
   	
        try {
    		UpdatePage(ci);
  		} catch (Exception e) {
  		 	e.printStackTrace();
  		}
  		// The book is recorded at most once, even if UpdatePage failed and only logged the error.
  		if (ci.Text !=null && textEditedBooks.indexOf(ci.BookID) == -1)
		 	textEditedBooks.add(ci.BookID);
  	}
  	
 	/**
 	 * New items are inserted with every column. Existing items with text are updated including
 	 * Text. Existing items without text keep their stored Text.
 	 */
 	public void UpdatePage(ContentItem ci) {
 		String sqlcommand; 
 		Object[] params ; 
 		if (ci.IsNew){
 		  sqlcommand = "insert into bookcontent (ID,BookID,Title,ParID,PageNo,Next,Text,Media,Size,VSize,Date) values(?,?,?,?,?,?,?,?,?,?,?)";
 		  params = new Object[]{ci.ID,ci.BookID,Compress.compress(ci.Title),ci.ParID,ci.PageNo,ci.Next,Compress.compress(ci.Text),ci.Media,ci.Size,ci.VSize,TocIDClass.GetFormattedDate(ci.Date)};
  		}
 		else if (ci.Text != null){
  		  sqlcommand = "Update bookcontent set Title=?,ParID=?,Next=?,Text=?,Media=?,Size=?,VSize=?,Date=? where bookID="+ci.BookID+" and ID="+ci.ID; 	 
  		  params = new Object[]{Compress.compress(ci.Title),ci.ParID,ci.Next,Compress.compress(ci.Text),ci.Media,ci.Size,ci.VSize,TocIDClass.GetFormattedDate(ci.Date)};	 
  		}
		else{
			// For such metadata-only updates the Date is cleared, except on rows whose PageNo is
			// "-1".
			if (!ci.PageNo.equals("-1"))
				ci.Date = null;
			sqlcommand = "Update bookcontent set Title=?,ParID=?,Next=?,Media=?,Size=?,VSize=?,Date=? where bookID="+ci.BookID+" and ID="+ci.ID; 	 
  		  params = new Object[]{Compress.compress(ci.Title),ci.ParID,ci.Next,ci.Media,ci.Size,ci.VSize,TocIDClass.GetFormattedDate(ci.Date)};	 
  		}
		
		db.execSQL(sqlcommand,params);
 	}
	
	/**
	 * One feed record: the header attributes FillData parses plus the body text DoUpdatePage
	 * collects.
	 */
	public class ContentItem{
	 	public int ID;
 		public int BookID;
 		public String Title;
 		public int ParID;
 		public String PageNo;
 		public String Next;
 		public String Text = null;
 		public boolean IsNew;
 		public int Media;
 		public float Size;
 		public float VSize;
 		public Date Date;
 		
  	}

	/**
	 * Stores the packed media flags for one content row; failures are only logged.
	 */
	public void ClearUnread(int bookID, int iD, MediaInfo media) {
		IntiDB();
 		try {
   		  db.execSQL("update bookContent set media=? where BookID=? and id=?",new Object[]{media.packed(),bookID,iD});
		} catch (Exception e) {
   			e.printStackTrace();
  		}
 	}

	/**
	 * Writes val into the Text column of one content row; failures are only logged.
	 */
	public void UpdateUnread(int bookID, int iD, String val) {
		IntiDB();
  		try {
  		  db.execSQL("update bookContent set text=? where BookID=? and id=?",new Object[]{val,bookID,iD});
 		} catch (Exception e) {
   			e.printStackTrace();
  		}
 	}

 	/**
 	 * Stores the packed unreads string on the bookinfo row whose id is bookID; failures are only
 	 * logged.
 	 */
 	public void UpdateBookUnread(int bookID, String packed) {
 		IntiDB();
  		try {
 		  db.execSQL("update bookinfo set unreads=? where id=?",new Object[]{packed,bookID});
 		 
   		} catch (Exception e) {
   			e.printStackTrace();
  		}
 	}
	
}

package com.priterex.booklib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priterex.booklib.db.MyDBHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of a book's table of contents: a folder (PageNo "-1") or a page.
 */
public class TocIDClass implements Serializable {
	private static final long serialVersionUID = 1L;

	public int ID;
	public int BookID;
	public int ParID;
	public String Title;
	public String PageNo;
	public String Unreads; // The Next column, which holds the unreads in the downloaded lists
	public MediaInfo Media;
	public float Size;
	public float VSize;
	public Date UDate;

	public TocIDClass(int ID) {
		this.ID = ID;
	}

	public TocIDClass(MyDBHelper dbh, Cursor c, int BookID) throws UnsupportedEncodingException {
		this.BookID = BookID;
		ID = c.getInt(c.getColumnIndex("ID"));
		ParID = c.getInt(c.getColumnIndex("ParID"));
		Title = dbh.GetBlob(c, "Title");
		PageNo = c.getString(c.getColumnIndex("PageNo"));
		Unreads = c.getString(c.getColumnIndex("Next"));
		Media = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
		Size = c.getFloat(c.getColumnIndex("Size"));
		VSize = c.getFloat(c.getColumnIndex("VSize"));
		UDate = GetDate(c.getString(c.getColumnIndex("Date")));
	}

	@Override
	public String toString() {
		return Title;
	}

	public void ClearUnread(MyActivity context, MediaTypes TocMediaType) {
		Media.ClearUnread(TocMediaType);
		MyDBHelper db = new MyDBHelper(context);
		db.ClearUnread(BookID, ID, Media);
		db.close();
	}

	/**
	 * Counts the unread pages of each medium in the rows of c (ID, ParID, PageNo, Media) and closes it.
	 */
	public Unreads FillUnreads(MyDBHelper dbh, SQLiteDatabase db, Cursor c, BookInfoClass BookInfo) {
		Unreads BookUnreads = new Unreads();
		while (c.moveToNext()) {
			MediaInfo PageMedia = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
			if (!c.getString(c.getColumnIndex("PageNo")).equals("-1"))
				for (MediaTypes Type : new MediaTypes[] {MediaTypes.TEXT, MediaTypes.AUDIO, MediaTypes.VIDEO, MediaTypes.APP})
					if (PageMedia.HasUnread(Type))
						BookUnreads.MinusUnreads(-1, Type);
		}
		c.close();
		return BookUnreads;
	}

	static SimpleDateFormat DateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	/**
	 * Dates are kept as "yyyy-MM-dd HH:mm:ss"; null or another form gives null.
	 */
	public static Date GetDate(String DateStr) {
		try {
			return DateStr == null ? null : DateFormat().parse(DateStr);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String GetFormattedDate(Date TheDate) {
		return TheDate == null ? null : DateFormat().format(TheDate);
	}
}

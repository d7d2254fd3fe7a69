package com.priterex.booklib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * The application: the book lists and the settings, kept in the SharedPreferences named by the AppKey.
 */
public class GlobalApp extends Application {

	public int AllUreads = 0; // Unread pages of all the books in the main list
	public int NoBooks = 0; // Number of books in the main list
	public ArrayList<BookInfoClass> InvisibleBookList = new ArrayList<BookInfoClass>(); // Books whose key is not numeric, such as "app"

	public String getAppKey() {
		return getString(R.string.app_key);
	}

	public int getDBVersion() {
		return Integer.parseInt(getString(R.string.db_version));
	}

	SharedPreferences Prefs() {
		return getSharedPreferences(getAppKey(), MODE_PRIVATE);
	}

	public String getSharedString(String Key, String Default) {
		return Prefs().getString(Key, Default);
	}

	public boolean getSharedBoolean(String Key, boolean Default) {
		return Prefs().getBoolean(Key, Default);
	}

	public void putSharedBoolean(String Key, boolean Val) {
		Prefs().edit().putBoolean(Key, Val).commit();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo Info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return Info != null && Info.isConnected();
	}

	////////////////////////////////////////////// Books //////////////////////////////////////////////

	/**
	 * The books of the main list (numeric keys); the others go to InvisibleBookList.
	 */
	public ArrayList<BookInfoClass> GetBookList(MyDBHelper dbh, MyActivity context) {
		ArrayList<BookInfoClass> BookList = new ArrayList<BookInfoClass>();
		InvisibleBookList.clear();
		Cursor c = dbh.GetBookListCursor(getAppKey(), getString(R.string.EnableBookUpdate).equals("1"));
		while (c.moveToNext()) {
			BookInfoClass Book = new BookInfoClass(context, c);
			(Book.InMainBookList ? BookList : InvisibleBookList).add(Book);
		}
		c.close();
		return BookList;
	}

	public void FillParamsFromDB(MyDBHelper dbh, MyActivity context) {
		ArrayList<BookInfoClass> BookList = GetBookList(dbh, context);
		NoBooks = BookList.size();
		AllUreads = 0;
		for (BookInfoClass Book : BookList)
			AllUreads += Book.Unreads.All();
	}

	public BookInfoClass FromBookKey(MyActivity context, String BookKey) {
		MyDBHelper dbh = new MyDBHelper(context);
		BookInfoClass Book = FromBookKey(dbh, context, BookKey);
		dbh.close();
		return Book;
	}

	public BookInfoClass FromBookKey(MyDBHelper dbh, MyActivity context, String BookKey) {
		Cursor c = dbh.GetBookInfoByKey(getAppKey(), BookKey);
		BookInfoClass Book = c.moveToFirst() ? new BookInfoClass(context, c) : null;
		c.close();
		return Book;
	}

	public boolean IsTocInvisible(int TocID, String BookKey) {
		return getSharedBoolean("Invisible" + BookKey + "#" + TocID, false);
	}

	////////////////////////////////////////////// Page numbers //////////////////////////////////////////////

	/**
	 * Numbers the book's pages in reading order and keeps them under "Pages"+BookID.
	 */
	public String UpdatePageNos(MyDBHelper dbh, MyActivity context, int BookID) {
		StringBuilder sb = new StringBuilder();
		Cursor c = dbh.GetPageList(BookID);
		while (c.moveToNext())
			sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
		c.close();
		Prefs().edit().putString("Pages" + BookID, sb.toString()).commit();
		return sb.toString();
	}

	public String[] GetPageNos(int BookID, String SharedStr) {
		return SharedStr.equals("") ? new String[0] : SharedStr.split(",");
	}

	////////////////////////////////////////////// Bookmarks and last read //////////////////////////////////////////////

	/**
	 * The books that BookInfoClass.SetSharedBookList saved under Prefix, each at its page.
	 */
	public ArrayList<BookInfoClass> GetSharedBookList(MyActivity context, String Prefix, boolean PageKey) {
		ArrayList<BookInfoClass> List = new ArrayList<BookInfoClass>();
		SharedPreferences Prefs = Prefs();
		MyDBHelper dbh = new MyDBHelper(context);
		for (Map.Entry<String, ?> Entry : Prefs.getAll().entrySet()) {
			if (!Entry.getKey().startsWith(Prefix + "BookInfo#"))
				continue;
			String Key = Entry.getKey().substring((Prefix + "BookInfo#").length());
			BookInfoClass Book = FromBookKey(dbh, context, (String) Entry.getValue());
			if (Book == null)
				continue;
			Book.BookPageNo = PageKey ? Key.substring(Key.indexOf('@') + 1) : Prefs.getString(Prefix + "PageNo#" + Key, "0");
			Book.BookScrollPos = Prefs.getInt(Prefix + "PagePos#" + Key, 0);
			Book.MarkTitle = Prefs.getString(Prefix + "Title#" + Key, "");
			List.add(Book);
		}
		dbh.close();
		return List;
	}

	public void RemoveSharedBookList(MyActivity context, String BookKey, String PageNo, String Prefix, boolean PageKey) {
		String Key = PageKey ? BookKey + "@" + PageNo : BookKey;
		Prefs().edit().remove(Prefix + "BookInfo#" + Key).remove(Prefix + "PageNo#" + Key)
			.remove(Prefix + "Title#" + Key).remove(Prefix + "PagePos#" + Key).commit();
	}

	////////////////////////////////////////////// Text style and badges //////////////////////////////////////////////

	public int GetTextFontIdx() {
		return Prefs().getInt("TextFont", 0);
	}

	public String GetEngFontName(int FontIdx) {
		return getResources().getStringArray(R.array.text_fonts)[FontIdx];
	}

	public String GetEnTextFontBoldName() {
		return getSharedBoolean("TextBold", false) ? "bold" : "normal";
	}

	public String GetTextLineHeight() {
		return getSharedString("TextLineHeight", "180%");
	}

	public String GetTextSizeVal() {
		return getSharedString("TextSize", "medium");
	}

	public Spanned GetUnreadSpan(CharSequence Title, int Unreads) {
		SpannableStringBuilder sb = new SpannableStringBuilder(Title).append(" (" + Unreads + ")");
		sb.setSpan(new ForegroundColorSpan(Color.RED), Title.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	public CharSequence GetMenuDescSpan(CharSequence Title, String Desc) {
		SpannableStringBuilder sb = new SpannableStringBuilder(Title).append("\n" + Desc);
		sb.setSpan(new RelativeSizeSpan(0.75f), Title.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(Color.GRAY), Title.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}
}

package com.priterex.booklib;

import com.priterex.booklib.db.MyDBHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asks the update server for the books and pages changed since the app's last update (everything
 * for the base data) and writes them with MyDBHelper.UpdateAppData, the percentage in pDlg.
 */
public class CheckAppDataUpdate extends CheckUpdate {

	boolean partialUpdate;

	public CheckAppDataUpdate(MyActivity context, boolean partialUpdate) {
		super(context);
		this.partialUpdate = partialUpdate;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		GlobalApp App = context.getApp();
		String AppKey = App.getAppKey();
		MyDBHelper dbh = new MyDBHelper(context);
		try {
			String Query = "?key=" + AppKey + "&date=" + URLEncoder.encode(partialUpdate ? dbh.GetAppDate(AppKey) : "", "UTF-8");
			ArrayList<BookInfoClass> Books = new ArrayList<BookInfoClass>();
			for (String Line : ReadUrl(ServerUrl() + "books" + Query).split("\n"))
				if (Line.startsWith("<pb:Book"))
					Books.add(new BookInfoClass(Line.trim()));
			if (Books.isEmpty())
				return false;

			dbh.pDlg = pDlg;
			dbh.DlgMess = context.MyGetResources().getString(R.string.updating) + "...";
			dbh.UpdateAppData(AppKey, Books, ServerUrl() + "pages" + Query, partialUpdate);
			if (dbh.TotalUpdateBytes == -1)
				return false;

			// The books' pages are numbered again, so that the reader finds the new ones.
			for (BookInfoClass Book : Books)
				App.UpdatePageNos(dbh, context, Book.BookID);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			dbh.close();
		}
	}

	@Override
	protected void onPostExecute(Boolean Updated) {
		if (pDlg != null && pDlg.isShowing())
			pDlg.dismiss();
		super.onPostExecute(Updated);
	}
}

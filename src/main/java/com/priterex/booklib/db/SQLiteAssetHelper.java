/*
 * Keeps a read-write copy of a database bundled under assets/databases. getWritableDatabase opens
 * the file at the database path and compares its stored version with the one passed to the
 * constructor; if the file is missing or the versions differ, it copies the asset over the file
 * and then opens it. The handle is cached in mDatabase and shared by both getters until close
 * clears it. The copy reports each chunk through ShowProgress, which posts to the UI thread.
 * onCreate and onUpgrade stay empty because the overridden getters never call the superclass ones
 * that run them.
 */
package com.priterex.booklib.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the database that ships in assets/databases/<name>, first copying it to the database path
 * when it is missing there or of another version. pDlg, when set, shows the copy as DlgMess with
 * its percentage.
 */
public class SQLiteAssetHelper extends SQLiteOpenHelper {

	protected final Context mContext;
	protected final String mName;
	protected final String mDatabasePath;
	protected final CursorFactory mFactory;
	protected final int mNewVersion;
	private SQLiteDatabase mDatabase = null;

	public ProgressDialog pDlg = null;
	/**
	 * A template in which every "..." becomes the percentage, so "Copying..." is shown as "Copying
	 * 42%".
	 */
	public String DlgMess = "";

	public SQLiteAssetHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
		// Only the parent directory is kept, and the file is always addressed as this directory
		// plus mName.
		mDatabasePath = context.getDatabasePath(name).getParent();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen())
			return mDatabase;
		File DBFile = new File(mDatabasePath, mName);
		if (DBFile.exists()) {
			mDatabase = returnDatabase();
			// Any version, lower or higher, other than mNewVersion causes a recopy, which
			// overwrites the file and drops whatever was written to the old copy.
			if (mDatabase.getVersion() == mNewVersion)
				return mDatabase;
			mDatabase.close();
		}
		try {
			CopyDatabaseFromAssets(DBFile);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy returns null, so callers must expect null as well as a handle.
			return null;
		}
		mDatabase = returnDatabase();
		return mDatabase;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	// Opens the database file as it is, without copying.
	public SQLiteDatabase returnDatabase() {
		return SQLiteDatabase.openDatabase(mDatabasePath + "/" + mName, mFactory, SQLiteDatabase.OPEN_READWRITE);
	}

	void CopyDatabaseFromAssets(File DBFile) throws IOException {
		// The directory may not exist yet on a fresh install, and FileOutputStream would fail
		// without it.
		new File(mDatabasePath).mkdirs();
		InputStream is = mContext.getAssets().open("databases/" + mName);
		int Total = is.available();
		OutputStream os = new FileOutputStream(DBFile);
		byte[] buffer = new byte[8192];
		int Len, Copied = 0;
		while ((Len = is.read(buffer)) > 0) {
			os.write(buffer, 0, Len);
			Copied += Len;
			// Example: with Total 100000, after two full 8192-byte chunks Copied is 16384 and 16%
			// is shown. When available() reports 0, every step shows 100.
			ShowProgress(Total > 0 ? Copied * 100 / Total : 100);
		}
		os.close();
		is.close();
	}

	void ShowProgress(final int Percent) {
		// Progress is dropped when there is no dialog, or when the context is not an Activity and
		// so has no runOnUiThread.
		if (pDlg == null || !(mContext instanceof Activity))
			return;
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pDlg.setMessage(DlgMess.replace("...", " " + Percent + "%"));
			}
		});
	}

	@Override
	public synchronized void close() {
		if (mDatabase != null && mDatabase.isOpen())
			mDatabase.close();
		// Cleared so that the next getter checks the file and its version again.
		mDatabase = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

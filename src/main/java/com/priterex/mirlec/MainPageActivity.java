/*
 * Shows the app's home screen with book buttons, bookmarks, the about page, search and exit, and
 * on creation runs a background task that prepares the local database and loads the book list.
 * When the last database is missing, the task copies it under a progress dialog and then renumbers
 * pages for every visible and invisible book. An empty list in an updateable app leads to a
 * download of base data; otherwise, with a network, the APK and data update checks follow.
 * BookList, Updateable and lastUpdateStr are filled on the worker thread and later read by result
 * handling, search and finish.
 */
package com.priterex.mirlec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.priterex.booklib.ActivityResult;
import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.CheckAppApkUpdate;
import com.priterex.booklib.CheckAppDataUpdate;
import com.priterex.booklib.CheckUpdate;
import com.priterex.booklib.GlobalApp;
import com.priterex.booklib.MainIndexActivity;
import com.priterex.booklib.MediaTypes;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.MyResources;
import com.priterex.booklib.SearchBookIndexActivity;
import com.priterex.booklib.TocIDClass;
import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

public class MainPageActivity extends MyActivity {

	/**
	 * Set in Initview from getApp() and used by every handler below, including the background
	 * task.
	 */
	GlobalApp App;
	String AppKey;
	BookInfoClass ApplistBookInfo;
	/**
	 * A 1-based running count shared by both passes of UpdatePageNos; UpdatePageNumbers resets it.
	 */
	int bookCounter;
	CheckAppApkUpdate checkSelfApkUpdate;
	CheckAppDataUpdate checkAppDataUpdate = null;
	CheckAppDataUpdate getAppBaseData = null;
	/**
	 * Stays null until FillBookList runs; finish and onSearchRequested check for null, and
	 * onPostExecute reads it only after the task has succeeded, when it has been filled.
	 */
	ArrayList<BookInfoClass> BookList = null;
	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * Read from the "IsAppLib" intent extra, false when absent; it changes the back key, the
	 * update path and what finish returns.
	 */
	public boolean IsAppLibMenu=false;
	/**
	 * True only when the EnableBookUpdate resource string is exactly "1".
	 */
	public boolean Updateable = false;
	public TocIDClass DIndexTocID = null;
	/**
	 * Left empty when the date lookup throws.
	 */
	public String lastUpdateStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		// This must run before setContentView, or Android throws, so it stays out of Initview,
		// which runs again on the return from the settings.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Sets the layout before DoAsyncTask, whose onPreExecute may show a progress dialog on
		// this activity.
		Initview();
		DoAsyncTask();

	}

	/**
	 * Init page bottoms 
	 * 
	 */
	void Initview(){

		// Rebuilds the whole layout, so every listener below has to be set again on each call.
		setContentView(R.layout.main_page);

		App = getApp();
		AppKey = App.getAppKey();

		IsAppLibMenu = getIntent().getBooleanExtra("IsAppLib", false);

		//set click listeners
		SetBookClick(R.id.hekmat_btn, "1");//Hekmat
		SetBookClick(R.id.mahdaviat_btn, "2");//Mahdaviat
		SetBookClick(R.id.hoze_btn, "3");//Hoze
		SetBookClick(R.id.elm_btn, "4");//Elm
		SetBookClick(R.id.hokoomat_btn, "5");//Hokoomat			



		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes through the overridden finish, so a library caller still gets its result.
				finish();
			}
		});

		findViewById(R.id.fav_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				Intent intent = new Intent(MainPageActivity.this, MainIndexActivity.class);
				// Passes the resource id of the bookmark string, not its text, as ListType.
				intent.putExtra("ListType", R.string.toc_bookmark);
				startActivity(intent);

			}
		});

		findViewById(R.id.contact_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent ContentIntent = new Intent(MainPageActivity.this,WebPageViewActivity.class);
				// WebPageViewActivity removes ".htm" from this value to get the page name, here
				// "about".
				ContentIntent.putExtra("Url", "about.htm");
				ContentIntent.putExtra("Title", MyGetResources().getString(R.string.about));
				startActivity(ContentIntent);
			}
		});

		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MainPageActivity.this, SearchBookIndexActivity.class);


				startActivity(intent);

			}
		});

	}

	//Set onClick event for book icons.
	void SetBookClick(int Id,final String Key){

		findViewById(Id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The book is looked up at click time, so it reflects the App state after the
				// database load.
				BookInfoClass BookInfo = App.FromBookKey(MainPageActivity.this, Key);
				BookInfo.GoToBook(MainPageActivity.this);

			}
		});
	}


	void DoAsyncTask(){
		// onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker; the
		// helper and the dialog are shared between them through the fields below.
		AsyncTask<Integer, Integer, Boolean> InitTask =  new AsyncTask<Integer, Integer, Boolean>(){

			MyDBHelper dbh;
			ProgressDialog pDlg = null;
			// Defaults to true and is set in onPreExecute before doInBackground reads it.
			boolean LastDBExists=true;

			@Override
			protected void onPreExecute() {
				dbh = new MyDBHelper(MainPageActivity.this);

				// A missing database means a copy with a blocking dialog; the helper gets the
				// dialog and its text so it can work with them during the copy.
				LastDBExists= dbh.LastDBExists();
				if (!LastDBExists){
					String DBCopyDlgMess = getResources().getString(R.string.loading) +"...";

					pDlg = new ProgressDialog(MainPageActivity.this);
					pDlg.setCancelable(false);
					pDlg.setMessage(DBCopyDlgMess);
					pDlg.show();

					dbh.pDlg = pDlg;
					dbh.DlgMess = DBCopyDlgMess;

				}
			}

			@Override
			protected Boolean doInBackground(Integer... params) {

				try {
					if (!LastDBExists){
						// A null result from IntiDB counts as a failed copy and leads to the error
						// dialog in onPostExecute.
						if (dbh.IntiDB()==null){
							dbh.close();
							return false;
						} else{//Successful DB Copy

							// Fill booklist
							FillBookList(dbh);

							//Update all page number
							UpdatePageNumbers(dbh, pDlg);
						}
					}else{ 
						// Fill booklist
						FillBookList(dbh);
					}

					return true;

				} catch (final Exception Ex) {
					dbh.close();
					Ex.printStackTrace(); 
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean resultOK){

				// The dialog exists only when a copy was started.
				if (pDlg!=null)
					pDlg.cancel();

				if (!resultOK){ //Error copying database.

					//Report error to user. 
					AlertDialog.Builder builder1 = new AlertDialog.Builder(MainPageActivity.this);
					// The dialog cannot be dismissed; its single button closes the activity.
					builder1.setCancelable(false)
					.setTitle(R.string.error) 
					.setMessage(R.string.db_copy_error)
					.setNeutralButton(MyGetResources().getString(R.string.ok),new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();

					dbh.close();

				}else if (BookList.size() == 0 && Updateable){// Empty DB
					//If Network Available, get base app_data.db 
					if (GlobalApp.isNetworkConnected(MainPageActivity.this))
						GetDBFromServer();
					else{
						// Without a network the base data cannot be fetched, so the user is told
						// and the activity closes.
						AlertDialog.Builder builder1 = new AlertDialog.Builder(MainPageActivity.this);
						builder1.setCancelable(false)
						.setTitle(R.string.error) 
						.setMessage(R.string.netforgetbasedb)
						.setNeutralButton(MyGetResources().getString(R.string.ok),new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
					}
					dbh.close();

				}else{

					// The helper is closed before the update checks, which do not use it.
					dbh.close();

					// Check if there is any update
					if (GlobalApp.isNetworkConnected(MainPageActivity.this))
						CheckUpdates(false);

				}

			}



		};

		// No parameters are passed; doInBackground ignores them.
		InitTask.execute();
	}

	//Fill booklist and app parameters
	public void FillBookList(MyDBHelper dbh){

		// Updateable must be set before FillAppDateStr, which passes it to GetAppPersianDate.
		App.FillParamsFromDB(dbh,this);

		//Check if this app is updateable
		Updateable = MyGetResources().getString(R.string.EnableBookUpdate).equals("1");

		//Fill public tdate string of this app.
		FillAppDateStr(dbh);

		// Clearing the old list before the reference is replaced empties it for anything else
		// still holding it.
		if (BookList!=null)
			BookList.clear();

		BookList =  App.GetBookList(dbh,this);
	}

	//Fill lastUpdateStr
	public void FillAppDateStr(MyDBHelper dbh){
		try {
			lastUpdateStr = dbh.GetAppPersianDate(App.getAppKey(),Updateable);

		} catch (Exception e) {
			e.printStackTrace();
			lastUpdateStr = "";
		}
	}

	/**
	 * Shows a non-cancelable dialog, hands it to the base data download, and reacts only to
	 * failure, with a dialog that closes the activity.
	 */
	void GetDBFromServer(){

		String UpdateDlgMess = MyGetResources().getString(R.string.getbasedb) +"...";
		ProgressDialog pDlg = new ProgressDialog(MainPageActivity.this);
		pDlg.setCancelable(false);
		pDlg.setMessage(UpdateDlgMess);
		pDlg.show();


		getAppBaseData  = new CheckAppDataUpdate(MainPageActivity.this,false);
		getAppBaseData.pDlg = pDlg;
		getAppBaseData.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {

			@Override
			public void Update(boolean Updated) {

				if (!Updated){
					AlertDialog.Builder builder1 = new AlertDialog.Builder(MainPageActivity.this);
					builder1.setCancelable(false)
					.setTitle(R.string.error) 
					.setMessage(R.string.getbasedberror)
					.setNeutralButton(MyGetResources().getString(R.string.ok),new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();

				}

			}
		});
		getAppBaseData.execute();

	}

	/**
	 * At startup showDlg is false, so the dialog is created and handed on but never shown.
	 */
	public void CheckUpdates(boolean showDlg){

		final ProgressDialog pDlg = new ProgressDialog(MainPageActivity.this);
		if (showDlg){
			String UpdateDlgMess = MyGetResources().getString(R.string.checking) +"...";
			pDlg.setCancelable(false);
			pDlg.setMessage(UpdateDlgMess);
			pDlg.show();
		}

		// The APK check runs only on the app's own home screen; its listener starts the data check
		// whatever Updated is, so the two checks run in sequence.
		if (!IsAppLibMenu){//If this is app home
			checkSelfApkUpdate  = new CheckAppApkUpdate(this,this.AppKey);
			checkSelfApkUpdate.pDlg = pDlg;
			checkSelfApkUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {

				@Override
				public void Update(boolean Updated) {

					CheckDataUpdate(pDlg);

				}
			});
			checkSelfApkUpdate.execute();
		}else{
			CheckDataUpdate(pDlg);
		}
	}

	void CheckDataUpdate(ProgressDialog pDlg){

		// Replaces any earlier check object; only the latest one is cancelled in onDestroy.
		checkAppDataUpdate  = new CheckAppDataUpdate(this,true);
		checkAppDataUpdate.pDlg = pDlg;
		checkAppDataUpdate.execute();
	}

	/**
	 * This runs on the background thread. The progress text is posted to the UI thread with the
	 * number of the book being processed.
	 */
	public	void UpdatePageNos(final MyDBHelper dbh, final ProgressDialog pDlg,ArrayList<BookInfoClass>TheList,final int NoAllBooks) {

		// Resources are fetched once on this thread and captured by the posted runnables.
		final MyResources Res = MyGetResources();

		for (BookInfoClass book:TheList)
		{
			// A final copy is needed because bookCounter moves on before the posted runnable runs.
			// For example, with 3 visible and 2 invisible books, NoAllBooks is 5 and the messages
			// read (1/5) to (5/5).
			final int CurCounter = bookCounter;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (pDlg!=null)
						pDlg.setMessage(Res.getString(R.string.preparing) + " (" + CurCounter + "/" + NoAllBooks +")");

				}
			});

			// The page update itself stays on the calling background thread, using the same
			// helper.
			App.UpdatePageNos(dbh,this,book.BookID);
			bookCounter++;
		}	
	}

	public void UpdatePageNumbers(MyDBHelper dbh, ProgressDialog pDlg){
		// Reset once here, not in UpdatePageNos, so the second pass keeps counting from the first.
		bookCounter = 1;

		int NoAllBooks = BookList.size()+App.InvisibleBookList.size();
		// Update all page number
		UpdatePageNos(dbh, pDlg,BookList,NoAllBooks);

		//Update Invisible book list
		UpdatePageNos(dbh, pDlg,App.InvisibleBookList,NoAllBooks);

	}

	@Override
	protected void onActivityResult(int requestCode,int clearUnreads,Intent data) {
		// The result code arrives as clearUnreads and is used as a count of unreads to subtract.
		super.onActivityResult(requestCode, clearUnreads, data);

		if (requestCode==ActivityResult.FROM_APPLIST.value()){//Return From AppList
			if (ApplistBookInfo!=null && ApplistBookInfo.Unreads!=null){
				ApplistBookInfo.Unreads.MinusUnreads(clearUnreads, MediaTypes.APP);
				ApplistBookInfo.UpdateUnread(this);
			}

		}else if(requestCode==ActivityResult.FROM_SETTINGS.value()){//Return From Settings	

			// Rebuilds the layout and rereads App, AppKey and IsAppLibMenu, so the view reflects
			// any changed settings.
			Initview();

		}else if(requestCode==ActivityResult.FROM_MEDIA_SELECT.value() || requestCode==ActivityResult.FROM_MAIN_INDEX.value()
				){
			//Unreads updated in MediaList, MainIndex

		}else if(requestCode==ActivityResult.FROM_BOOK_INDEX.value()){//Return From Book Index (only books have unread toc, we can continue this way)
			// The global count is lowered even when no media type comes back; the book's own count
			// changes only when it does.
			App.AllUreads-=clearUnreads;
			if (data!=null&& data.getSerializableExtra("TocMediaType")!=null){
				MediaTypes TocMediaType = (MediaTypes) data.getSerializableExtra("TocMediaType");
				// The returned unreads are charged to the first book in the list.
				BookInfoClass CurBook = BookList.get(0);
				CurBook.Unreads.MinusUnreads(clearUnreads,TocMediaType);
				CurBook.UpdateUnread(this);
			}			
		}else if(requestCode==ActivityResult.FROM_MEDIADOWNLOADEDLIST.value()){//Return From MediaDownloaded List,
			// The result code is passed on unchanged as this activity's own result.
			setResult(clearUnreads);
		}

	}

	@Override
	protected void onDestroy() {

		// cancel(true) may interrupt update tasks still running when the activity goes away.
		if (checkSelfApkUpdate!=null)
			checkSelfApkUpdate.cancel(true);
		if (checkAppDataUpdate!=null)
			checkAppDataUpdate.cancel(true);
		super.onDestroy();

	}
	@Override
	public void finish() {
		// When launched from the library app, the result always uses FROM_PARSILIBAPP. AppKey is
		// added only when at least one book was loaded, which a failed or unfinished load has not.
		if (IsAppLibMenu){ // Callled from external app (ParsiLib)
			if (BookList == null || BookList.size()==0)
				setResult(ActivityResult.FROM_PARSILIBAPP.value());
			else{
				Intent Info = new Intent();
				Info.putExtra("AppKey", App.getAppKey());
				setResult(ActivityResult.FROM_PARSILIBAPP.value(),Info);	
			}

		}			
		super.finish();
	}
	@Override
	public void onBackPressed() {
		// For a library caller one press leaves at once.
		if (IsAppLibMenu) 
			super.onBackPressed();
		else{
			// A second press within 2000 ms exits; a press at 2500 ms only shows the toast again.
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
			} else {
				doubleBackToExitPressedOnce = true;
				Toast.makeText(this, MyGetResources().getString(R.string.back_again), Toast.LENGTH_SHORT).show();

				// Created on the UI thread, so the reset runs there too.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;

					}
				}, 2000);
			}
		}
	}

	@Override
	public boolean onSearchRequested(){

		boolean ForBook=false;
		Bundle appData=null;

		// Search is offered only when exactly one book is loaded; otherwise false tells the system
		// that no search was started.
		if (BookList != null && BookList.size()==1){ // Single Book
			ForBook = true;
			appData = new Bundle();
			ArrayList<BookInfoClass> BookInfoArray = new ArrayList<BookInfoClass>();
			BookInfoArray.add(BookList.get(0));
			appData.putSerializable("BookInfoArray", BookInfoArray);

		}		

		if (ForBook){

            // The last query is kept in preferences named by AppKey, with an empty string when
            // none was saved.
            String LastQuery = getSharedPreferences(AppKey, MODE_PRIVATE).getString("SearchQuery", "");
            startSearch(LastQuery,true, appData,false);

			return true;
		}else
			return false;

	}

}

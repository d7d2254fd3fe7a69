package com.priterex.booklib;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The background check behind the app and data updates; its listener hears when the check ends.
 */
public abstract class CheckUpdate extends AsyncTask<Void, Integer, Boolean> {

	public interface MyUpdateListener {
		void Update(boolean Updated);
	}

	public ProgressDialog pDlg = null;
	MyActivity context;
	MyUpdateListener Listener = null;

	CheckUpdate(MyActivity context) {
		this.context = context;
	}

	public void SetOnUpdateListener(MyUpdateListener Listener) {
		this.Listener = Listener;
	}

	// The update server's address, a setting
	String ServerUrl() {
		return context.MyGetResources().getString(R.string.update_server);
	}

	static String ReadUrl(String Url) throws IOException {
		InputStream is = new URL(Url).openStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int Len;
		while ((Len = is.read(buffer)) != -1)
			bos.write(buffer, 0, Len);
		is.close();
		return bos.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(Boolean Updated) {
		if (Listener != null)
			Listener.Update(Updated);
	}
}

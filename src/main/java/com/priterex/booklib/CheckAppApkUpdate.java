package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the update server for the app's newest version and, when it is newer than the one
 * installed, offers its download.
 */
public class CheckAppApkUpdate extends CheckUpdate {

	String AppKey;
	AppInfoClass AppInfo;

	public CheckAppApkUpdate(MyActivity context, String AppKey) {
		super(context);
		this.AppKey = AppKey;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			AppInfo = new AppInfoClass(ReadUrl(ServerUrl() + "app?key=" + AppKey).trim());
			return AppInfo.VersionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean Updated) {
		if (Updated)
			new AlertDialog.Builder(context)
				.setMessage(R.string.new_version)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrl() + AppInfo.ApkName)));
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
		super.onPostExecute(Updated);
	}
}

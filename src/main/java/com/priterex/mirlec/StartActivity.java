/*
 * Shows a full-screen splash that opens MainPageActivity either when search_btn is tapped or after
 * SPLASH_TIME milliseconds, whichever comes first. The timer fires on its own thread and posts the
 * start to the UI thread through the handler; the Clicked flag, checked there, ensures that a tap,
 * the back key or destruction stops the timed start.
 */
package com.priterex.mirlec;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.priterex.booklib.MyActivity;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends MyActivity {

	private Timer timer;
	private Handler handler;

	/**
	 * 4000 ms, so the main page opens after four seconds without a tap.
	 */
	int SPLASH_TIME=4000;
	boolean Clicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		// Has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		try { 
		// Only on versions below Honeycomb is the support action bar hidden; any failure there is
		// printed and ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		    getSupportActionBar().hide();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_start);
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Clicked = true;
				if(timer != null) 
				{
					timer.cancel();
				}
				startActivity(new Intent(StartActivity.this, MainPageActivity.class));
				finish();
			}
		});

		// Created on the UI thread, so its posted runnables run there.
		handler = new Handler();
		timer = new Timer();

		TimerTask timerTask = new TimerTask() 
		{

			@Override
			public void run()
			{
				handler.post(new Runnable() 
				{

					@Override
					public void run() 
					{
						// Cancelling the timer cannot withdraw a runnable already posted, so the
						// flag is checked here at run time.
						if (!Clicked)
						{
							startActivity(new Intent(StartActivity.this, MainPageActivity.class));
							finish();
						}
					}
				});
			}
		};

		timer.schedule(timerTask, SPLASH_TIME);
	}
	
	@Override
	protected void onDestroy() {
		// A splash that goes away (turned, or closed by the system) takes its pending timeout
		// along, so that only the new one opens the main page.
		Clicked = true;
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Marks the splash as handled so a queued timeout does not open the main page after
		// leaving.
		Clicked = true;
		this.finish();
	}
}

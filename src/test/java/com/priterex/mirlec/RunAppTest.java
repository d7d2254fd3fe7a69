/*
 * Starts from the launcher intent the manifest declares and lets the splash timer run out in real
 * time. It then builds the home page from the intent the splash started. Every visible text view
 * is printed to standard output for a quick look at the laid-out screen.
 */
package com.priterex.mirlec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A user's run of the app: the launcher of the manifest, its splash, then the home page, printed.
 */
public class RunAppTest extends AppTest {

	@Test
	public void TheLauncherShowsTheSplashThenTheHomePage() throws Exception {
		Intent Launch = App().getPackageManager().getLaunchIntentForPackage(App().getPackageName());
		Activity Splash = Robolectric.buildActivity(StartActivity.class, Launch).setup().get();
		assertEquals(StartActivity.class.getName(), Launch.getComponent().getClassName());
		System.out.println("Splash: " + Splash.getLocalClassName());
		// The splash waits in real time, so the test sleeps past SPLASH_TIME before running the
		// looper until the splash finishes.
		Thread.sleep(((StartActivity) Splash).SPLASH_TIME + 500);
		WaitFor(() -> Splash.isFinishing());
		Intent Home = shadowOf(Splash).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), Home.getComponent().getClassName());
		MainPageActivity HomePage = Robolectric.buildActivity(MainPageActivity.class, Home).setup().get();
		WaitFor(() -> HomePage.BookList != null);
		StringBuilder Shown = new StringBuilder("Home page (" + HomePage.BookList.size() + " books):");
		Print(HomePage.getWindow().getDecorView(), Shown);
		System.out.println(Shown);
		assertEquals(5, HomePage.BookList.size());
	}

	/**
	 * Walks the view tree depth first and appends the text of each shown TextView in layout order;
	 * isShown also leaves out views under a hidden parent.
	 */
	static void Print(View v, StringBuilder Shown) {
		if (v instanceof TextView && v.isShown())
			Shown.append(" [").append(((TextView) v).getText()).append("]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Print(((ViewGroup) v).getChildAt(i), Shown);
	}
}

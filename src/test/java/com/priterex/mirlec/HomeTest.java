/*
 * Exercises the home page's own controls: back and exit, the five book buttons, and the about
 * button. Each test starts from AppTest.StartHome and follows started intents with Next. Every
 * click is thus checked both by its intent extras and by the activity it builds.
 */
package com.priterex.mirlec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.priterex.booklib.ActivityResult;
import com.priterex.booklib.BookIndexActivity;
import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MediaSelectActivity;
import com.priterex.booklib.MyActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	@Test
	public void ExitButtonFinishesAndOnlyASecondBackWithinTwoSecondsLeaves() {
		MainPageActivity Home = StartHome();
		// The first back shows the back_again toast; after 2100 ms, past the two-second window, a
		// back only shows the toast again, and only a back right after it finishes the page.
		Home.onBackPressed();
		assertEquals(Home.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Home.onBackPressed();
		assertFalse(Home.isFinishing());
		Home.onBackPressed();
		assertTrue(Home.isFinishing());
		MainPageActivity Other = StartHome();
		Other.findViewById(R.id.exit_btn).performClick();
		assertTrue(Other.isFinishing());
	}

	@Test
	public void BookButtonsOpenTheMediaChoiceOrTheIndex() {
		MainPageActivity Home = StartHome();
		Home.onActivityResult(ActivityResult.FROM_SETTINGS.value(), 0, null); // back from the settings, the page is laid again
		int[] Buttons = {R.id.hekmat_btn, R.id.mahdaviat_btn, R.id.hoze_btn, R.id.elm_btn, R.id.hokoomat_btn};
		for (int i = 0; i < 5; i++) {
			Home.findViewById(Buttons[i]).performClick();
			// Peeking leaves the intent queued, so Next below can still take and build it.
			Intent Opened = shadowOf(Home).peekNextStartedActivity();
			BookInfoClass Book = (BookInfoClass) Opened.getSerializableExtra("BookInfo");
			assertEquals("" + (i + 1), Book.BookKey);
			// Books 1 and 2 open the media choice and carry no TocMediaType; books 3 to 5 go
			// straight to the index with their own media type.
			assertEquals(i < 2 ? null : Book.GetMediaType(), Opened.getSerializableExtra("TocMediaType"));
			Next(Home, (Class<? extends MyActivity>) (i < 2 ? MediaSelectActivity.class : BookIndexActivity.class));
		}
	}

	@Test
	public void AboutShowsTheAboutPageInTheUsersTextStyle() {
		MainPageActivity Home = StartHome();
		// commit writes synchronously, so the about page built next already sees the large text
		// size in its HTML style.
		Home.getSharedPreferences("mirlec", 0).edit().putString("TextSize", "large").commit();
		Home.findViewById(R.id.contact_btn).performClick();
		WebPageViewActivity About = Next(Home, WebPageViewActivity.class);
		String Html = shadowOf((WebView) About.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(Html, Html.contains("اين برنامه مجموعه اي") && Html.contains("direction:rtl") && Html.contains("font-size:large"));
	}
}

/*
 * Base for the app's Robolectric tests: every subclass runs under RobolectricTestRunner and gets
 * helpers that build activities the way a user reaches them. WaitFor bridges background work and
 * the paused main looper; StartHome uses it to hold off until the home page's loading and update
 * tasks settle. Next turns the last intent an activity started into a set-up activity of the
 * expected class.
 */
package com.priterex.mirlec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.priterex.booklib.GlobalApp;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the tests: the home page as a user reaches it, and waiting for its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Alternates draining the main looper's queued tasks with short real sleeps, since background
	 * threads post their results there; it fails with "timed out" after 15 seconds. WaitFor(() ->
	 * true) just runs the looper once.
	 */
	public static void WaitFor(BooleanSupplier Done) {
		long End = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < End);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static GlobalApp App() {
		return (GlobalApp) RuntimeEnvironment.getApplication();
	}

	/** Starts the home page and waits until its book list is loaded and numbered, and its update check has ended (or its base-data fetch begun). */
	public static MainPageActivity StartHome() {
		MainPageActivity Home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		WaitFor(() -> Home.BookList != null);
		// Either the base-data fetch has begun, or the update check exists and has finished; &&
		// binds tighter than ||, so a null check never reaches getStatus.
		WaitFor(() -> Home.getAppBaseData != null || Home.checkAppDataUpdate != null && Home.checkAppDataUpdate.getStatus() == android.os.AsyncTask.Status.FINISHED);
		return Home;
	}

	/** The activity that the given one started last, built and set up. */
	public static <T extends android.app.Activity> T Next(android.app.Activity From, Class<T> Type) {
		Intent intent = shadowOf(From).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// The started class name is the failure message, so a wrong target shows where the intent
		// went.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(Type.getName()));
		return Robolectric.buildActivity(Type, intent).setup().get();
	}
}

/*
 * Checks the splash screen. It starts nothing within 3.9 seconds of looper time, then finishes and
 * hands over to the main page, whose list has one row per MainItems entry. A splash left with back
 * starts nothing, even after its delay.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void SplashOpensMainPageByTimerOrTapAndBackLeaves() throws Exception {
		StartActivity Splash = start(StartActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertNull(shadowOf(Splash).getNextStartedActivity());
		waitFor(() -> Splash.isFinishing());
		MainPageActivity Main = follow(Splash, MainPageActivity.class);
		assertEquals(Main.getString(R.string.app_name), Main.getTitle().toString());
		assertEquals(Main.getResources().getStringArray(R.array.MainItems).length, list(Main).getAdapter().getCount());

		mainPage();

		StartActivity Left = start(StartActivity.class, null);
		Left.onBackPressed();
		assertTrue(Left.isFinishing());
		// Real time, not just looper time, is let pass beyond the delay, so a timer on another
		// thread would also have fired.
		Thread.sleep(4200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Left).getNextStartedActivity());
	}
}

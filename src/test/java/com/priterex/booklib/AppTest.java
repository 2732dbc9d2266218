package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the tests share: the app started as a user starts it, and lists tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** No update server unless a test starts one: the app's HTTP gets a closed port of this machine. */
	@Before
	public void NoServer() throws IOException {
		ServerSocket S = new ServerSocket(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(S.getLocalPort()));
		S.close();
	}

	static <T extends Activity> T start(Class<T> Cls, Intent I) {
		return Robolectric.buildActivity(Cls, I).setup().get();
	}

	/** The activity that From started last, checked to be of class Cls, and started. */
	static <T extends Activity> T follow(Activity From, Class<T> Cls) {
		Intent I = shadowOf(From).getNextStartedActivity();
		assertEquals(Cls.getName(), I.getComponent().getClassName());
		return start(Cls, I);
	}

	/** Child finishes and Parent gets its result, as the system hands it on. */
	static void back(Activity Parent, Activity Child) {
		Child.finish();
		shadowOf(Parent).receiveResult(Child.getIntent(), shadowOf(Child).getResultCode(), shadowOf(Child).getResultIntent());
	}

	/** The main page, reached from the splash by a tap. */
	static MainPageActivity mainPage() {
		StartActivity Splash = start(StartActivity.class, null);
		Splash.findViewById(R.id.ImageView1).performClick();
		return follow(Splash, MainPageActivity.class);
	}

	static ListView list(Activity A) {
		return (ListView) A.findViewById(android.R.id.list);
	}

	static void click(ListView L, int Pos) {
		L.performItemClick(L.getAdapter().getView(Pos, null, L), Pos, Pos);
	}

	static void click(Activity A, String Text) {
		ListView L = list(A);
		for (int i = 0; i < L.getAdapter().getCount(); i++)
			if (text(L, i).startsWith(Text)) {
				click(L, i);
				return;
			}
		throw new AssertionError("no entry " + Text);
	}

	static String text(ListView L, int Pos) {
		return ((TextView) L.getAdapter().getView(Pos, null, L).findViewById(R.id.item_title)).getText().toString();
	}

	/** Runs the main looper until Cond holds, while background tasks work. */
	static void waitFor(BooleanSupplier Cond) throws InterruptedException {
		for (int i = 0; i < 500 && !Cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(Cond.getAsBoolean());
	}
}

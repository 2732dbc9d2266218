package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.stubs.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: the app started as a user starts it, and lists tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static HashMap<Activity, ActivityController<?>> Controllers = new HashMap<Activity, ActivityController<?>>();
	static HashSet<Activity> ForResult = new HashSet<Activity>();
	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();
	UpdateServer Server;

	/** No update server unless a test starts one: the app's HTTP gets a closed port of this machine. */
	@Before
	public void NoServer() throws IOException {
		ServerSocket S = new ServerSocket(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(S.getLocalPort()));
		S.close();
		Controllers.clear();
		ForResult.clear();
	}

	/** The stubs/ server on a copy of its data, with one file of it rewritten when Name is given. */
	void server(String Name, String Text) throws Exception {
		File Data = Tmp.newFolder();
		try (java.util.stream.Stream<Path> All = Files.walk(new File("stubs/data").toPath())) {
			for (Path P : (Iterable<Path>) All::iterator) {
				Path To = Data.toPath().resolve(new File("stubs/data").toPath().relativize(P).toString());
				if (Files.isDirectory(P)) Files.createDirectories(To); else Files.copy(P, To);
			}
		}
		if (Name != null) Files.write(new File(Data, "booklib/" + Name).toPath(), Text.getBytes(StandardCharsets.UTF_8));
		Server = UpdateServer.startAsProxy(Data);
	}

	@After
	public void Stop() {
		if (Server != null) Server.stop();
	}

	/** The main page with the stubs/ server reachable, its offers of a newer app and new books declined. */
	MainPageActivity mainPageOnline() throws Exception {
		server(null, null);
		MainPageActivity Main = mainPage();
		answer(R.string.UpdateAppMessage, DialogInterface.BUTTON_NEGATIVE);
		answer(R.string.UpdateInfoMessage, DialogInterface.BUTTON_NEGATIVE);
		return Main;
	}

	/** Waits for the alert that says Message, and answers it. */
	static void answer(int Message, int Button) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(
						RuntimeEnvironment.getApplication().getString(Message)));
		AlertDialog D = ShadowAlertDialog.getLatestAlertDialog();
		D.getButton(Button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> Cls, Intent I) {
		ActivityController<T> C = Robolectric.buildActivity(Cls, I).setup();
		Controllers.put(C.get(), C);
		return C.get();
	}

	/** The activity that From started last, checked to be of class Cls, and started. */
	static <T extends Activity> T follow(Activity From, Class<T> Cls) {
		boolean Result = shadowOf(From).peekNextStartedActivityForResult().requestCode >= 0;
		Intent I = shadowOf(From).getNextStartedActivity();
		assertEquals(Cls.getName(), I.getComponent().getClassName());
		T Child = start(Cls, I);
		if (Result) ForResult.add(Child);
		return Child;
	}

	/** Child finishes and Parent comes back to the front, with Child's result when it was started for one. */
	static void back(Activity Parent, Activity Child) {
		Child.finish();
		Controllers.get(Parent).pause();
		if (ForResult.contains(Child))
			shadowOf(Parent).receiveResult(Child.getIntent(), shadowOf(Child).getResultCode(), shadowOf(Child).getResultIntent());
		Controllers.get(Parent).resume();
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

	/** The position of A's list entry that starts with Text. */
	static int find(Activity A, String Text) {
		ListView L = list(A);
		for (int i = 0; i < L.getAdapter().getCount(); i++)
			if (text(L, i).startsWith(Text)) return i;
		throw new AssertionError("no entry " + Text);
	}

	static void click(Activity A, String Text) {
		click(list(A), find(A, Text));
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

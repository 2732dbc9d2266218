/*
 * Runs the app end to end against an UpdateServer that serves stubs/data and acts as this JVM's
 * HTTPS proxy. It prints to standard output the main page's title, each list row and the message
 * of the dialog that follows.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.stubs.UpdateServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app from StartActivity, with the stubs/ update server
 * reachable, and prints what the main page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainPage {

	@Test
	public void Show() throws Exception {
		UpdateServer Server = UpdateServer.startAsProxy(new File("stubs/data"));
		StartActivity Splash = AppTest.start(StartActivity.class, null);
		// The splash finishes as it hands over, so once it is finishing the main page has been
		// started.
		AppTest.waitFor(() -> Splash.isFinishing());
		MainPageActivity Main = AppTest.follow(Splash, MainPageActivity.class);
		System.out.println("== " + Main.getTitle());
		ListView L = AppTest.list(Main);
		for (int i = 0; i < L.getAdapter().getCount(); i++)
			System.out.println("  " + AppTest.text(L, i));
		// The dialog arrives later on its own, so it is polled for rather than read at once.
		AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog Alert = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("== " + ((TextView) Alert.findViewById(android.R.id.message)).getText());
		// Stopping leaves the proxy properties set by startAsProxy in place for the rest of this
		// JVM.
		Server.stop();
	}
}

/*
 * Runs the update dialogs against a local server that server starts with optional file overrides,
 * answering each alert in turn by its message resource. The data test checks the added book, the
 * page order, the unread counts, the downloaded image and the edited page text, then checks that a
 * second start finds nothing new. The broken test feeds a page whose ID is not a number. The app
 * test checks the installer intent, and that an older server version goes straight on to the data
 * question.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.priterex.booklib.db.Compress;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTest {

	@Test
	public void DataUpdateAddsTheNewBookAndPagesMarkedUnreadAndRebuildsThePageOrder() throws Exception {
		server(null, null);
		MainPageActivity Main = mainPage();
		// The app question comes first. Refusing it leads to the data question, and accepting that
		// runs the update up to the success alert.
		answer(R.string.UpdateAppMessage, DialogInterface.BUTTON_NEGATIVE);
		answer(R.string.UpdateInfoMessage, DialogInterface.BUTTON_POSITIVE);
		answer(R.string.update_success, DialogInterface.BUTTON_NEUTRAL);
		GlobalApp App = Main.getApp();
		// The new book 3 now heads the list, ahead of 1 and 2.
		assertEquals("3 1 2", OrderTest.keys(App.GetBookList(Main)));
		assertArrayEquals(new int[]{6, 5, 4, 3, 2, 1}, App.GetPageNos(1));
		assertArrayEquals(new int[]{2, 1}, App.GetPageNos(7));
		assertEquals(4, App.FromBookKey(Main, "1").Unreads.GetUnreadVal(MediaTypes.TEXT));
		assertEquals(2, App.FromBookKey(Main, "3").Unreads.GetUnreadVal(MediaTypes.TEXT));
		assertEquals("3,0,0,0,0", UnreadTest.folderText(Main, 1, 7));
		assertTrue(text(list(Main), 0).endsWith("(8)"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "booklib/img/3.jpg").length() > 0);
		assertTrue(ReadingTest.html(ReadingTest.open(Main, "1", 1)).contains("ويرايش شده"));
		assertEquals("كتاب سوم", Compress.deCompress(Compress.compress("كتاب سوم")));

		// Up to date: the next start asks again and the server has nothing newer.
		ShadowAlertDialog.reset();
		MainPageActivity Again = mainPage();
		answer(R.string.UpdateAppMessage, DialogInterface.BUTTON_NEGATIVE);
		// The check runs in the background, so real time is given before the looper is idled.
		// After that, no new alert may be showing.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(3, Again.getApp().NoBooks);
	}

	@Test
	public void BrokenAnswerGivesTheUpdateError() throws Exception {
		// A page whose ID is not a number makes the update fail with the error alert and leaves
		// the book list as it was.
		server("pages.txt", "<pb:Page ID=\"x\" BookID=\"1\" Date=\"2026-06-01 00:00:00\"/>\n");
		MainPageActivity Main = mainPage();
		answer(R.string.UpdateAppMessage, DialogInterface.BUTTON_NEGATIVE);
		answer(R.string.UpdateInfoMessage, DialogInterface.BUTTON_POSITIVE);
		answer(R.string.db_update_error, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("1 2", OrderTest.keys(Main.getApp().GetBookList(Main)));
	}

	@Test
	public void NewerAppIsDownloadedAndInstalledAndAnOlderOneGoesOnToTheDataCheck() throws Exception {
		server(null, null);
		MainPageActivity Main = mainPage();
		answer(R.string.UpdateAppMessage, DialogInterface.BUTTON_POSITIVE);
		// Accepting the app question finishes the main page after starting the installer on the
		// downloaded package's file URI.
		waitFor(() -> Main.isFinishing());
		Intent Install = shadowOf(Main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", Install.getType());
		assertTrue(Install.getData().getPath().endsWith("booklib/app/booklib.apk"));
		AudioTest.arrived(Install.getData().getPath(), "booklib/booklib.apk");

		Server.stop();
		// A version of 1 is not newer, so the next start skips the app question and asks about the
		// data at once.
		server("version.txt", "1\n");
		ShadowAlertDialog.reset();
		mainPage();
		answer(R.string.UpdateInfoMessage, DialogInterface.BUTTON_NEGATIVE);
	}
}

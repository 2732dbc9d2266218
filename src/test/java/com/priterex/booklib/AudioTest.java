/*
 * Robolectric tests for the audio and app rows of pages and for the download dialog that feeds
 * them. Helpers at the top build the state the tests need: empty files under external storage's
 * booklib folder, a resolvable system download list, installed packages, and a finished audio
 * download opened at its page. Downloaded files are checked byte for byte against copies under
 * stubs/data, so a test that downloads must run from a working directory holding that folder. Most
 * taps on a download row come after downloadsAvailable has run.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priterex.booklib.audio.PlayerActivity;
import com.priterex.booklib.audio.Utilities;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends AppTest {

	static File file(String Path) throws Exception {
		// The path is built under booklib on external storage, the same root the app's downloads
		// are checked against in the tests below.
		File F = new File(Environment.getExternalStorageDirectory(), "booklib/" + Path);
		F.getParentFile().mkdirs();
		// createNewFile leaves an existing file as it is, and the file stays empty, so tests use
		// it only to make a file exist at that path.
		F.createNewFile();
		return F;
	}

	/** The file at Path holds what the stubs/ server has at ServerPath. */
	static void arrived(String Path, String ServerPath) throws Exception {
		// The expected bytes are read from stubs/data relative to the working directory; a missing
		// file on either side makes readAllBytes throw rather than fail the assertion.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/" + ServerPath).toPath()), Files.readAllBytes(new File(Path).toPath()));
	}

	/** A page's audio, downloaded by a tap on its row; the page is returned. */
	static PageViewActivity download(MyActivity Main, String Key, int PageNo) throws Exception {
		// Runs before the page opens, so the tap on its row finds the download list registered.
		downloadsAvailable(Main);
		PageViewActivity Page = ReadingTest.open(Main, Key, PageNo);
		click(row(Page), 0);
		// The tap returns while the download runs; row 0 switches to the play label only when it
		// is done, so waiting on that text is how the helper knows the file is complete.
		waitFor(() -> text(row(Page), 0).equals(Main.getString(R.string.play_audio)));
		return Page;
	}

	/** The download or play row of the page shown. */
	static ListView row(PageViewActivity Page) {
		return (ListView) ReadingTest.shown(Page).findViewById(android.R.id.list);
	}

	/** Lets the system's download list resolve, as on a phone that has it. */
	static void downloadsAvailable(MyActivity A) {
		Intent List = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
		// The intent names the launcher entry of the platform's download UI package; a bare
		// ResolveInfo is enough for a query on that intent to find a match.
		shadowOf(A.getPackageManager()).addResolveInfoForIntent(List, new ResolveInfo());
	}

	@Test
	public void AudioRowDownloadsThenPlaysWithSeekAndTimes() throws Exception {
		MainPageActivity Main = mainPageOnline();
		PageViewActivity Offline = ReadingTest.open(Main, "2", 1);
		// Opened before downloadsAvailable runs, the row still offers the download with its size,
		// but a tap only brings up the no-internet alert.
		assertEquals(Main.getString(R.string.download_audio) + " ( 1.5MB)", text(row(Offline), 0));
		click(row(Offline), 0);
		assertEquals(Main.getString(R.string.nointernet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		PageViewActivity Page = download(Main, "2", 1);
		File Mp3 = new File(Environment.getExternalStorageDirectory(), "booklib/audio/2/1.mp3");
		arrived(Mp3.getPath(), "booklib/audio/2/1.mp3");
		// Gives the shadow media player a 200000 ms duration for this exact path, which is why the
		// player shows 3:20, that is 200 seconds, as total time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
		click(row(Page), 0);
		PlayerActivity Player = follow(Page, PlayerActivity.class);
		TextView Total = (TextView) Player.findViewById(R.id.player_total_time);
		assertEquals("3:20", Total.getText().toString());
		TextView Play = (TextView) Player.findViewById(R.id.player_play);
		// Playback starts on its own, so the button already offers pause.
		assertEquals(Player.getString(R.string.pause), Play.getText().toString());
		SeekBar Seek = (SeekBar) Player.findViewById(R.id.player_seekbar);
		// Setting progress in code does not call the tracking callbacks, so onStopTrackingTouch is
		// called by hand and the looper idled to run the posted update; 50 on a 200000 ms track
		// seeks to 100000 ms, shown as 1:40.
		Seek.setProgress(50);
		Player.onStopTrackingTouch(Seek);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1:40", ((TextView) Player.findViewById(R.id.player_cur_time)).getText().toString());
		// A tap while playing pauses and swaps the label back to play.
		Play.performClick();
		assertEquals(Player.getString(R.string.play), Play.getText().toString());
	}

	@Test
	public void LecturesIndexTheirDownloadedFilesByPageNumber() throws Exception {
		MainPageActivity Main = mainPageOnline();
		download(Main, "lec", 1);
		// Downloading page 1 of lec and adding a stray notes.txt beside it leaves that lecture
		// folder with two files.
		file("audio/lec/notes.txt");
		click(Main, Main.getString(R.string.lecs));
		MainPageActivity Lecs = follow(Main, MainPageActivity.class);
		// GetDownloadCount counts both files, the text file included, while the downloaded list
		// below shows a single entry.
		assertEquals(2, Main.getApp().FromBookKey(Main, "lec").GetDownloadCount(Main));
		// Rows 0, 1 and 2 of the lectures menu are the subject index, the alphabet index and the
		// downloaded list, in the order MenuTest checks.
		click(list(Lecs), 2);
		BookIndexActivity Downloaded = follow(Lecs, BookIndexActivity.class);
		assertEquals("the one folder left opens at once", 1, list(Downloaded).getAdapter().getCount());
		assertEquals("گفتار درباره صبر", text(list(Downloaded), 0));
		click(list(Lecs), 0);
		BookIndexActivity Subjects = follow(Lecs, BookIndexActivity.class);
		assertEquals("اخلاق (1)", text(list(Subjects), 0));
		click(list(Lecs), 1);
		BookIndexActivity Alpha = follow(Lecs, BookIndexActivity.class);
		// The alphabet index belongs to the separate book leca, not to lec.
		assertEquals("leca", Alpha.BookInfo.BookKey);
		assertEquals("ب", text(list(Alpha), 1));
	}

	/** Installs Package at VersionCode, with its icon. */
	static void install(MyActivity A, String Package, int VersionCode) {
		PackageInfo P = new PackageInfo();
		P.packageName = Package;
		P.versionCode = VersionCode;
		P.applicationInfo = new android.content.pm.ApplicationInfo();
		P.applicationInfo.packageName = Package;
		shadowOf(A.getPackageManager()).installPackage(P);
		shadowOf(A.getPackageManager()).setApplicationIcon(Package, new ColorDrawable(Color.GREEN));
	}

	@Test
	public void AppStatesChooseDownloadInstallUpgradeOrLaunch() throws Exception {
		MainPageActivity Main = mainPage();
		AppInfoClass Notes = new AppInfoClass("<pb:App packagepath=\"com.example.notes\" versioncode=\"3\" key=\"notes\" apkname=\"notes-3.apk\"/>");
		// With no apk file and no installed package the state is NOTDOWNLOADED with the download
		// icon; a file named by apkname under booklib/app is enough for NOTINSTALLED and the run
		// icon.
		assertEquals(R.drawable.download, Notes.FillApkStates(Main));
		assertEquals(PageContentClass.ApkState.NOTDOWNLOADED, Notes.State);
		File Apk = file("app/notes-3.apk");
		assertEquals(R.drawable.run, Notes.FillApkStates(Main));
		assertEquals(PageContentClass.ApkState.NOTINSTALLED, Notes.State);
		// The file is removed so the installed package alone decides the next states: version 2
		// against versioncode 3 needs an upgrade, while version 3 is up to date.
		Apk.delete();
		install(Main, "com.example.notes", 2);
		assertEquals(R.drawable.download, Notes.FillApkStates(Main));
		assertEquals(PageContentClass.ApkState.NEEDUPGRADE, Notes.State);
		install(Main, "com.example.notes", 3);
		assertEquals(R.drawable.run, Notes.FillApkStates(Main));
		assertEquals(PageContentClass.ApkState.UPTODATE, Notes.State);
	}

	@Test
	public void AppsListOpensItsPagesWhoseRowDownloadsAndInstallsOrLaunches() throws Exception {
		MainPageActivity Main = mainPageOnline();
		downloadsAvailable(Main);
		// Registers a launcher activity for the notes package so that its launch intent resolves
		// when the notes page's row is tapped at the end.
		Intent Launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
		ResolveInfo Info = new ResolveInfo();
		Info.activityInfo = new ActivityInfo();
		Info.activityInfo.packageName = "com.example.notes";
		Info.activityInfo.name = "com.example.notes.Main";
		shadowOf(Main.getPackageManager()).addResolveInfoForIntent(Launch, Info);
		install(Main, "com.example.notes", 3);

		click(Main, "برنامه‌ها");
		BookIndexActivity Apps = follow(Main, BookIndexActivity.class);
		assertEquals(2, list(Apps).getAdapter().getCount());
		// Row 1 of the two-entry list is the calendar app, which is neither installed nor
		// downloaded, so its row offers the download.
		click(list(Apps), 1);
		PageViewActivity Calendar = follow(Apps, PageViewActivity.class);
		assertEquals(Main.getString(R.string.app_download), text(row(Calendar), 0));
		click(row(Calendar), 0);
		// After the download the page finishes itself and starts the installer intent on the saved
		// apk, typed with the Android package archive MIME type.
		waitFor(() -> text(row(Calendar), 0).equals(Main.getString(R.string.app_install)));
		assertTrue(Calendar.isFinishing());
		Intent Setup = shadowOf(Calendar).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", Setup.getType());
		assertTrue(Setup.getData().getPath().endsWith("booklib/app/calendar-1.2.apk"));
		arrived(Setup.getData().getPath(), "calendar/calendar-1.2.apk");
		// A fresh page for the same entry finds the apk already under booklib/app by its file name
		// and offers install instead of download.
		assertEquals("found under its file name", Main.getString(R.string.app_install), text(row(ReadingTest.open(Main, "app", 2)), 0));
		back(Main, Apps);
		// Row 5 of the main page is the apps list entry; after this visit its unread badge is
		// gone.
		assertFalse(text(list(Main), 5).contains("("));

		PageViewActivity Notes = ReadingTest.open(Main, "app", 1);
		// The installed notes package gets the launch label, and a tap starts an activity in that
		// package.
		assertEquals(Main.getString(R.string.app_lunch), text(row(Notes), 0));
		click(row(Notes), 0);
		assertEquals("com.example.notes", shadowOf(Notes).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void AFailedDownloadEndsItsDialogAndYesOnBackCancelsARunningOne() throws Exception {
		MainPageActivity Main = mainPageOnline();
		downloadsAvailable(Main);
		PageViewActivity Missing = ReadingTest.open(Main, "1", 3);
		// The download for page 3 of book 1 fails: its dialog closes by itself and the row goes
		// back to offering the download with its size.
		click(row(Missing), 0);
		Dialog Failed = ShadowDialog.getLatestDialog();
		waitFor(() -> !Failed.isShowing());
		assertEquals(Main.getString(R.string.download_audio) + " ( 1.5MB)", text(row(Missing), 0));

		// The server socket takes a free port and listens but never answers, so a request sent
		// through that proxy port hangs and the next download stays running; the socket closes
		// when the block ends.
		try (ServerSocket Stalled = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(Stalled.getLocalPort()));
			PageViewActivity Page = ReadingTest.open(Main, "2", 1);
			click(row(Page), 0);
			DownloadDialog D = (DownloadDialog) ShadowDialog.getLatestDialog();
			// The queue ID is read while the dialog is open so the download manager entry can be
			// looked up after it is dismissed.
			long ID = D.QueueID;
			D.onBackPressed();
			// Back asks for confirmation first; answering yes closes the dialog and removes the
			// queued entry, so a query by its ID finds zero rows.
			answer(R.string.sure_canceldownload, DialogInterface.BUTTON_POSITIVE);
			assertFalse(D.isShowing());
			assertEquals(0, Page.getSystemService(DownloadManager.class).query(new DownloadManager.Query().setFilterById(ID)).getCount());
		}
	}

	@Test
	public void OneDialogDownloadsSeveralFilesInTurn() throws Exception {
		MainPageActivity Main = mainPageOnline();
		ArrayList<DownloadStruct> Two = new ArrayList<DownloadStruct>();
		// Each entry gets its folder, the file name 1.mp3 and a link built from both; FilePath and
		// FileName later give the saved file's place under external storage.
		for (String Path : new String[] {"booklib/audio/2/", "booklib/audio/lec/"})
			Two.add(new DownloadStruct(Path, 0, Path, "1.mp3", "https://www.booklib.example/android/link/?p=" + Path + "1.mp3", false));
		DownloadDialog D = new DownloadDialog(Main, Two);
		ArrayList<DownloadStruct> Done = new ArrayList<DownloadStruct>();
		// Each next download, and the end, come on the UI thread, which alone may set the dialog's views.
		D.SetOnDownloadCompletedListener(dA -> { if (Looper.getMainLooper().isCurrentThread()) Done.addAll(dA); });
		D.show();
		// Waits until the listener has gathered two entries, each then checked to be marked
		// Downloaded and saved with the stub's bytes.
		waitFor(() -> Done.size() == 2);
		for (DownloadStruct DS : Done) {
			assertTrue(DS.Downloaded);
			arrived(new File(Environment.getExternalStorageDirectory(), DS.FilePath + DS.FileName).getPath(), DS.FilePath + DS.FileName);
		}
	}

	@Test
	public void TimesAndProgressFigures() {
		Utilities U = new Utilities();
		// 4205000 ms is 4205 s, that is 1 hour, 10 minutes and 5 seconds, while 65000 ms, under an
		// hour, gives 1:05 with no hour part.
		assertEquals("1:10:05", U.milliSecondsToTimer(4205000));
		assertEquals("1:05", U.milliSecondsToTimer(65000));
		// Progress is a whole percentage of the total: 50000 of 200000 is 25, and 25 percent of
		// 200000 maps back to 50000 ms.
		assertEquals(25, U.getProgressPercentage(50000, 200000));
		assertEquals(50000, U.progressToTimer(25, 200000));
	}
}

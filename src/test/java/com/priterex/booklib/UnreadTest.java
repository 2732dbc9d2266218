/*
 * Checks MediaInfo's packed media and unread flags, the string round trip of Unreads, and how
 * TocIDClass.FillUnreads and ClearUnread keep the folder and book unread counts in the database.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priterex.booklib.db.MyDBHelper;

import org.junit.Test;

public class UnreadTest extends AppTest {

	@Test
	public void MediaAndUnreadsRoundTrip() {
		// Doubling moves each present-and-read bit to an unread bit that still counts as present.
		// 5 becomes 10, with text and audio both unread, and clearing text's unread below gives 1
		// + 8.
		MediaInfo Read = new MediaInfo(1 + 4), Doubled = new MediaInfo(2 * Read.packed());
		assertTrue(Read.HasText && Read.HasAudio && !Read.HasVideo && !Read.HasApp && Read.HasMoreThanOneMedia());
		assertFalse(Read.HasUnread(MediaTypes.TEXT) || Read.HasUnread(MediaTypes.AUDIO));
		assertTrue(Doubled.HasText && Doubled.HasAudio && Doubled.HasUnread(MediaTypes.TEXT) && Doubled.HasUnread(MediaTypes.AUDIO));
		Doubled.ClearUnread(MediaTypes.TEXT);
		assertEquals(1 + 8, Doubled.packed());
		assertEquals(Doubled.packed(), new MediaInfo(Doubled.packed()).packed());
		// 64 alone counts as a single medium.
		assertFalse(new MediaInfo(64).HasMoreThanOneMedia());

		Unreads U = new Unreads();
		U.Add(MediaTypes.TEXT, 3);
		U.Add(MediaTypes.APP, 1);
		// APP's 1 and -2 come back as 0 and All is 3, so no negative count reaches the total.
		U.Add(MediaTypes.APP, -2);
		Unreads Back = new Unreads(U.Str().getBytes());
		assertEquals(3, Back.GetUnreadVal(MediaTypes.TEXT));
		assertEquals(0, Back.GetUnreadVal(MediaTypes.APP));
		assertEquals(3, Back.All());
		// An empty Unreads, one built from 0, and one read from text whose first field is not a
		// number all total 0.
		assertEquals(0, new Unreads().All() + new Unreads(0).All() + new Unreads("x,1".getBytes()).All());
	}

	static String folderText(MyActivity A, int Book, int ID) {
		return new MyDBHelper(A).GetTocUnreadVal(Book, ID);
	}

	@Test
	public void FillUnreadsCountsFoldersAndBookAndClearUnreadLowersThem() throws Exception {
		MainPageActivity Main = mainPage();
		MyDBHelper db = new MyDBHelper(Main);
		SQLiteDatabase sdb = db.getWritableDatabase();
		// Media 2 is the unread-text value seen above, set on pages 1 and 3 before counting.
		sdb.execSQL("update bookContent set Media=2 where BookID=1 and PageNo in (1,3)");
		// Rows come ordered by parent, then id, for FillUnreads to walk from the root
		// TocIDClass(-1).
		Cursor c = sdb.rawQuery("select id,parid,pageno,media,text from bookContent where BookID=1 order by parid,id", null);
		Unreads Book = new TocIDClass(-1).FillUnreads(sdb, c, Main.getApp().FromBookKey(Main, "1"));
		db.close();
		assertEquals(4, Book.GetUnreadVal(MediaTypes.TEXT));
		assertEquals("2,0,0,0,0", folderText(Main, 1, 1));
		assertEquals("1,0,0,0,0", folderText(Main, 1, 2));
		assertEquals("2,0,0,0,0", folderText(Main, 1, 7));

		BookInfoClass B = Main.getApp().FromBookKey(Main, "1");
		TocIDClass Page = B.GetTocByID(Main, 3);
		Page.ClearUnread(Main, MediaTypes.TEXT);
		// A second clear of the same page finds nothing unread, so folders 1 and 2 and the book
		// drop by one only once.
		Page.ClearUnread(Main, MediaTypes.TEXT);
		assertFalse(B.GetTocByID(Main, 3).Media.HasUnread(MediaTypes.TEXT));
		assertEquals("1,0,0,0,0", folderText(Main, 1, 1));
		assertEquals("0,0,0,0,0", folderText(Main, 1, 2));
		assertEquals("once only", 1, Main.getApp().FromBookKey(Main, "1").Unreads.GetUnreadVal(MediaTypes.TEXT));
	}
}

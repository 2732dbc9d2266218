/*
 * Checks the order the app derives from Next links, both for pages inside a book and for the chain
 * of books, with the sql helper rewriting those links in the test database between reads.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

import org.junit.Test;

public class OrderTest extends AppTest {

	static void sql(MyActivity A, String Sql) {
		// Each statement runs through a fresh helper that is closed right after, so the change is
		// done before the app reads the data again.
		MyDBHelper db = new MyDBHelper(A);
		db.getWritableDatabase().execSQL(Sql);
		db.close();
	}

	static String keys(ArrayList<BookInfoClass> Books) {
		StringBuilder sb = new StringBuilder();
		for (BookInfoClass B : Books) sb.append(B.BookKey).append(' ');
		// Keys are joined with single spaces; trim drops the last one.
		return sb.toString().trim();
	}

	@Test
	public void PageOrderFollowsTheNextChainInReverseAndFallsBackOnABrokenOne() {
		MainPageActivity Main = mainPage();
		GlobalApp App = Main.getApp();
		// Pages come out last first: book 1 reads 1 to 5 and is returned as 5 4 3 2 1.
		assertArrayEquals(new int[]{5, 4, 3, 2, 1}, App.GetPageNos(1));
		assertArrayEquals(new int[]{2, 1}, App.GetPageNos(6));

		// The new chain is 1, then 3, then 2, with -1 ending it, so the reversed order is 2 3 1;
		// yet the first reload keeps the stored 3 2 1 until AppLastUpdateTime changes.
		sql(Main, "update bookContent set Next=case PageNo when 1 then 3 when 3 then 2 else -1 end where BookID=2 and PageNo>0");
		mainPage();
		assertArrayEquals("stored once per install or update", new int[]{3, 2, 1}, App.GetPageNos(2));
		App.AppLastUpdateTime++;
		mainPage();
		assertArrayEquals(new int[]{2, 3, 1}, App.GetPageNos(2));

		// A Next of 99 points at no page of book 2, and the order falls back to descending page
		// numbers, 3 2 1.
		sql(Main, "update bookContent set Next=99 where BookID=2 and PageNo=1");
		App.UpdatePageNos(Main, 2);
		assertArrayEquals(new int[]{3, 2, 1}, App.GetPageNos(2));

		sql(Main, "delete from bookContent where BookID=2 and PageNo>0");
		App.UpdatePageNos(Main, 2);
		assertArrayEquals("a book with no pages", new int[0], App.GetPageNos(2));
	}

	@Test
	public void AHelperReopensTheDatabaseThatOneOfItsCallsClosed() {
		MainPageActivity Main = mainPage();
		MyDBHelper db = new MyDBHelper(Main);
		// Both calls share one helper, and the book list must still come back with all 6 books,
		// the 2 shown and the 4 special ones.
		assertEquals(0, db.GetDownloadCount(1));
		Cursor c = db.GetBookList("booklib");
		assertEquals(6, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void BookChainRunsFromItsHeadToTheEndAndKeepsSpecialBooksApart() {
		MainPageActivity Main = mainPage();
		GlobalApp App = Main.getApp();
		assertEquals("1 2", keys(App.GetBookList(Main)));
		assertEquals("app lec leca seir", keys(App.InvisibleBookList));
		assertEquals(2, App.NoBooks);
		// AllUnreads is the 4 that the main read entry shows.
		assertEquals(4, App.AllUnreads);
		assertEquals("کتاب دوم", App.FromBookKey(Main, "2").Title);
		assertNull(App.FromBookKey(Main, "9"));

		// Rewired as 2 then 1, ending at app, which is not listed.
		sql(Main, "update bookinfo set Next='1' where BookKey='2'");
		sql(Main, "update bookinfo set Next='app' where BookKey='1'");
		assertEquals("2 1", keys(App.GetBookList(Main)));
		// With book 2 linked to itself, only book 1 is left, and NoBooks follows.
		sql(Main, "update bookinfo set Next='2' where BookKey='2'");
		assertEquals("a book linked to itself is left out", "1", keys(App.GetBookList(Main)));
		assertEquals(1, App.NoBooks);
	}
}

/*
 * Robolectric tests of moving through books: the index, tables of contents, folders, media choice,
 * the seir list, and the bookmark and last-read lists. They check that opening pages or marking
 * them read lowers the unread counts shown in parentheses at each level and on the main menu,
 * where the read entry starts at 4 and the new-lessons folder at 2. Two tests rewrite the book
 * chain with SQL to show the shortcuts taken when only one book is left.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class BooksTest extends AppTest {

	static int count(BookIndexActivity A) {
		return list(A).getAdapter().getCount();
	}

	@Test
	public void PageOpenedFromItsFolderIsMarkedReadAndTheCountTravelsBack() {
		MainPageActivity Main = mainPage();
		click(Main, Main.getString(R.string.index));
		MainIndexActivity Books = follow(Main, MainIndexActivity.class);
		// Book 1 shows 2 unread pages in the index, both in its second part; the first part has
		// none and so shows no count.
		assertEquals("کتاب نخست (2)", text(list(Books), 0));
		click(list(Books), 0);
		BookIndexActivity Toc = follow(Books, BookIndexActivity.class);
		assertEquals("بخش يكم", text(list(Toc), 0));
		assertEquals("بخش دوم (2)", text(list(Toc), 1));
		// The mark-all-read item is hidden on a list of folders and shown on a folder of pages.
		assertFalse("a level of folders", shadowOf(Toc).getOptionsMenu().findItem(R.id.menu_mark_all_read).isVisible());
		click(list(Toc), 1);
		BookIndexActivity Folder = follow(Toc, BookIndexActivity.class);
		assertEquals(2, count(Folder));
		assertTrue(shadowOf(Folder).getOptionsMenu().findItem(R.id.menu_mark_all_read).isVisible());
		click(list(Folder), 0);
		PageViewActivity Page = follow(Folder, PageViewActivity.class);
		// The first entry of that folder is page 4 of the book, and opening it clears the entry's
		// unread text mark.
		assertEquals(4, Page.BookInfo.BookPageNo);
		assertFalse(Folder.BookInfo.TocIDs.get(0).Media.HasUnread(MediaTypes.TEXT));
		back(Toc, Folder);
		// Back in the contents the part's count falls from 2 to 1.
		assertEquals("بخش دوم (1)", text(list(Toc), 1));
		back(Books, Toc);
		back(Main, Books);
		// The index returns result code 1, and the main page then shows 3 instead of 4 on its read
		// entry and 1 instead of 2 on the folder entry at row 4.
		assertEquals(1, shadowOf(Books).getResultCode());
		assertTrue(text(list(Main), 0).endsWith("(3)"));
		assertTrue(text(list(Main), 4).endsWith("(1)"));
	}

	@Test
	public void MediaChoiceAndTheSingleFolderShortcut() throws Exception {
		MainPageActivity Main = mainPageOnline();
		// The audio of page 1 of book 2 is downloaded first, so the downloaded list further down
		// has one entry.
		AudioTest.download(Main, "2", 1);
		click(Main, Main.getString(R.string.index));
		MainIndexActivity Books = follow(Main, MainIndexActivity.class);
		click(list(Books), 1);
		MediaSelectActivity Media = follow(Books, MediaSelectActivity.class);
		// Book 2, at index row 1, asks for a medium: text, audio or downloaded, in that order.
		assertEquals(3, list(Media).getAdapter().getCount());
		click(list(Media), 0);
		BookIndexActivity Text = follow(Media, BookIndexActivity.class);
		// Its text contents hold a single folder, which opens at once and lists 3 pages.
		assertEquals("the one folder opens at once", 3, count(Text));
		click(list(Media), 1);
		BookIndexActivity Sound = follow(Media, BookIndexActivity.class);
		assertEquals(MediaTypes.AUDIO, Sound.TocMediaType);
		assertEquals(2, count(Sound));
		// The second audio lecture is still unread, so its row carries the unread span made from
		// its title.
		assertEquals(Main.getApp().GetUnreadSpan("گفتار دوم").toString(), text(list(Sound), 1));
		click(list(Media), 2);
		BookIndexActivity Downloaded = follow(Media, BookIndexActivity.class);
		assertTrue(Downloaded.BookInfo.IsDownloadedList);
		assertEquals(1, count(Downloaded));
		assertEquals("گفتار نخست", text(list(Downloaded), 0));

		// With book 1's next link set to app the chain holds only book 1, so after FillBookList
		// the index entry skips the book list and starts the book's contents directly.
		OrderTest.sql(Main, "update bookinfo set Next='app' where BookKey='1'");
		Main.FillBookList();
		click(Main, Main.getString(R.string.index));
		assertEquals("one book: straight to its TOC", BookIndexActivity.class.getName(),
				shadowOf(Main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ReadPagesBadgeLosesOnePageForOnePageRead() {
		MainPageActivity Main = mainPage();
		// Row 0 of the main menu is the read entry, whose all-pages item leads to the same
		// MainIndexActivity as the index entry.
		click(list(Main), 0);
		ReadActivity Read = follow(Main, ReadActivity.class);
		click(Read, Read.getString(R.string.toc_all_page));
		MainIndexActivity Books = follow(Read, MainIndexActivity.class);
		click(list(Books), 0);
		BookIndexActivity Toc = follow(Books, BookIndexActivity.class);
		click(list(Toc), 1);
		BookIndexActivity Folder = follow(Toc, BookIndexActivity.class);
		click(list(Folder), 0);
		back(Toc, Folder);
		back(Books, Toc);
		// Opening the first page of book 1's second part lowers the book's count from 2 to 1, and
		// the all-pages item and the main read entry from 4 to 3.
		assertEquals("کتاب نخست (1)", text(list(Books), 0));
		back(Read, Books);
		assertEquals(Read.getString(R.string.toc_all_page) + " (3)", text(list(Read), find(Read, Read.getString(R.string.toc_all_page))));
		back(Main, Read);
		assertTrue(text(list(Main), 0).endsWith("(3)"));
	}

	@Test
	public void SeirOpensTheBookOfItsEntry() {
		MainPageActivity Main = mainPage();
		click(Main, Main.getString(R.string.tools));
		ReadActivity Read = follow(Main, ReadActivity.class);
		click(Read, Read.getString(R.string.toc_seir));
		BookIndexActivity Seir = follow(Read, BookIndexActivity.class);
		assertEquals(2, count(Seir));
		// Row 1 of the seir list is a level whose entry names book 2; tapping it opens book 2's
		// media choice with that book's BookInfo, not a page of the seir book.
		click(list(Seir), 1);
		BookIndexActivity Level = follow(Seir, BookIndexActivity.class);
		assertEquals("كتاب دوم", text(list(Level), 0));
		click(list(Level), 0);
		Intent Opened = shadowOf(Level).getNextStartedActivity();
		assertEquals(MediaSelectActivity.class.getName(), Opened.getComponent().getClassName());
		assertEquals("2", ((BookInfoClass) Opened.getSerializableExtra("BookInfo")).BookKey);
	}

	@Test
	public void LastReadAndBookmarkListsOpenTheirPagesAndLoseARemovedEntry() {
		MainPageActivity Main = mainPage();
		GlobalApp App = Main.getApp();
		// For each of books 1 and 2, page 2 is saved as last read and bookmarked, then page 3 is
		// bookmarked too, with a custom title for book 1 only: 2 books by 2 pages give 4
		// bookmarks, while last read keeps one page per book.
		for (String Key : new String[]{"1", "2"}) {
			BookInfoClass B = App.FromBookKey(Main, Key);
			B.BookPageNo = 2;
			B.SetSharedBookList(Main, "Last", "", false);
			B.SetSharedBookList(Main, "Mark", "", true);
			B.BookPageNo = 3;
			B.SetSharedBookList(Main, "Mark", Key.equals("1") ? "نشانه من" : "", true);
		}
		click(Main, Main.getString(R.string.tools));
		ReadActivity Read = follow(Main, ReadActivity.class);
		click(Read, Read.getString(R.string.toc_bookmark));
		MainIndexActivity Marks = follow(Read, MainIndexActivity.class);
		assertEquals(4, list(Marks).getAdapter().getCount());
		boolean Named = false;
		// The custom title is searched for over all four rows rather than at one position.
		for (int i = 0; i < 4; i++) Named |= text(list(Marks), i).equals("نشانه من");
		assertTrue(Named);
		click(list(Marks), 0);
		PageViewActivity Page = follow(Marks, PageViewActivity.class);
		assertEquals(Marks.BookList.get(0).BookPageNo, Page.BookInfo.BookPageNo);
		BookInfoClass Removed = Marks.BookList.get(0);
		// A long press removes the row at once: the list shown, the stored list and the preference
		// key built from book key and page number all lose it.
		list(Marks).getOnItemLongClickListener().onItemLongClick(list(Marks), null, 0, 0);
		assertEquals(3, list(Marks).getAdapter().getCount());
		assertEquals(3, App.GetSharedBookList(Main, "Mark", true).size());
		assertFalse(Main.getSharedPreferences("booklib", 0).contains("MarkBookInfo#" + Removed.BookKey + "@" + Removed.BookPageNo));

		Read = start(ReadActivity.class, null);
		click(Read, Read.getString(R.string.lastread));
		MainIndexActivity Last = follow(Read, MainIndexActivity.class);
		assertEquals(2, list(Last).getAdapter().getCount());
		// A last-read row shows the book title followed by its page, here page 2.
		assertEquals(Last.BookList.get(0).Title + " - صفحه 2", text(list(Last), 0));
		list(Last).getOnItemLongClickListener().onItemLongClick(list(Last), null, 0, 0);
		assertEquals(1, App.GetSharedBookList(Main, "Last", false).size());
	}

	@Test
	public void MarkAllReadClearsTheListShown() {
		MainPageActivity Main = mainPage();
		// The new-lessons folder on the main page lists 2 unread pages of book 1.
		click(Main, "درس‌های تازه");
		BookIndexActivity Folder = follow(Main, BookIndexActivity.class);
		assertEquals(2, count(Folder));
		shadowOf(Folder).clickMenuItem(R.id.menu_mark_all_read);
		// Marking all read sets result code 2, drops the count from the folder's row and leaves
		// book 1 with no unread pages; the main page then loses the folder badge and its read
		// entry falls from 4 to 2.
		assertEquals(2, shadowOf(Folder).getResultCode());
		assertEquals("صفحه تازه", text(list(Folder), 0));
		assertEquals(0, Main.getApp().FromBookKey(Main, "1").Unreads.All());
		back(Main, Folder);
		assertFalse(text(list(Main), 4).contains("("));
		assertTrue(text(list(Main), 0).endsWith("(2)"));
	}
}

/*
 * Tests of reading a page: its title, HTML and menu, last-read and bookmark storage, the goto
 * dialog, empty-list hints, settings and night mode, and HTML entries loaded from the assets.
 * Pages are started by open with a BookInfo extra; shown gives the view of the pager's current
 * fragment, which the other helpers search. The dialog helpers idle the main looper so that posted
 * work has run before a test reads or clicks.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppTest {

	static PageViewActivity open(MyActivity From, String Key, int PageNo) {
		BookInfoClass B = From.getApp().FromBookKey(From, Key);
		// The book info returned by FromBookKey is changed in place before it is passed on.
		B.BookPageNo = PageNo;
		return start(PageViewActivity.class, new Intent(From, PageViewActivity.class).putExtra("BookInfo", B));
	}

	static View shown(PageViewActivity Page) {
		return ((MyPageAdapter) Page.pager.getAdapter()).getCurrentFragment().getView();
	}

	static String html(PageViewActivity Page) {
		// The page's HTML is what was last passed to loadDataWithBaseURL on its web view.
		return shadowOf((MyWebView) shown(Page).findViewById(R.id.mywebview)).getLastLoadDataWithBaseURL().data;
	}

	/** Stands for a long page's rendered content, which the host's web view does not draw. */
	static void tall(View Shown) {
		// A ScrollView cannot scroll past its child's height, so the child is replaced by a
		// laid-out view 480 by 5000 pixels, letting scrollTo reach 300.
		ScrollView Scroll = (ScrollView) Shown.findViewById(R.id.PageScrollView);
		Scroll.removeAllViews();
		View Content = new View(Shown.getContext());
		Content.setMinimumHeight(5000);
		Scroll.addView(Content);
		Content.layout(0, 0, 480, 5000);
	}

	static String title(PageViewActivity Page) {
		return ((TextView) shown(Page).findViewById(R.id.page_title)).getText().toString();
	}

	static void press(AlertDialog D, int Which) {
		D.getButton(Which).performClick();
		// Clicks can post work, which idling runs before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// Idling first lets a dialog shown by posted work appear before the latest one is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void PageShowsItsPathNumberAndHtmlAndTheMenuMovesThroughTheBook() {
		MainPageActivity Main = mainPage();
		PageViewActivity Page = open(Main, "1", 2);
		// The title is the page number in parentheses, then the path from book through part and
		// chapter to the page's own title.
		assertEquals("(2) کتاب نخست/بخش يكم/فصل يك/آغاز سخن", title(Page));
		assertTrue(html(Page).contains("href=\"style.css\"") && html(Page).contains("دنباله سخن"));
		// The base URL is the assets root, so the relative style.css link loads from there.
		assertEquals("file:///android_asset/", shadowOf((MyWebView) shown(Page).findViewById(R.id.mywebview)).getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Page).clickMenuItem(R.id.menu_next_page);
		assertEquals(3, Page.BookInfo.BookPageNo);
		shadowOf(Page).clickMenuItem(R.id.menu_first_page);
		assertEquals(1, Page.BookInfo.BookPageNo);
		// Previous on page 1 stays on page 1.
		shadowOf(Page).clickMenuItem(R.id.menu_prev_page);
		assertEquals("none before the first", 1, Page.BookInfo.BookPageNo);
		shadowOf(Page).clickMenuItem(R.id.menu_last_page);
		assertEquals(5, Page.BookInfo.BookPageNo);
		shadowOf(Page).clickMenuItem(R.id.menu_prev_page);
		assertEquals(4, Page.BookInfo.BookPageNo);
		// Back to the last page, 5, whose text is what share sends below.
		shadowOf(Page).clickMenuItem(R.id.menu_last_page);

		shadowOf(Page).clickMenuItem(R.id.menu_share);
		// Share starts a chooser; the send intent with the page text sits in its EXTRA_INTENT.
		Intent Share = shadowOf(Page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("بخش دوم \n\nپايان كتاب نخست؛ كتابي ديگر بخوانيد.", Share.getStringExtra(Intent.EXTRA_TEXT).trim());

		// The contents item finishes the page and starts the book index.
		shadowOf(Page).clickMenuItem(R.id.menu_toc_page);
		assertTrue(Page.isFinishing());
		assertEquals(BookIndexActivity.class.getName(), shadowOf(Page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void BackStoresTheLastReadPageWhichReopensAtItsScrollPosition() {
		MainPageActivity Main = mainPage();
		PageViewActivity Page = open(Main, "2", 2);
		ScrollView Scroll = (ScrollView) shown(Page).findViewById(R.id.PageScrollView);
		// The content is made tall before scrolling, else scrollTo would be clamped to 0.
		tall(shown(Page));
		Scroll.scrollTo(0, 300);
		// Back stores book 2's page number, scroll position and title under keys ending in #2.
		Page.onBackPressed();
		SharedPreferences P = Main.getSharedPreferences("booklib", 0);
		assertEquals(2, P.getInt("LastPageNo#2", 0));
		assertEquals(300, P.getInt("LastPagePos#2", 0));
		assertEquals(title(Page), P.getString("LastTitle#2", ""));

		click(Main, Main.getString(R.string.tools));
		ReadActivity Read = follow(Main, ReadActivity.class);
		click(Read, Read.getString(R.string.lastread));
		PageViewActivity Again = follow(Read, PageViewActivity.class);
		assertEquals(2, Again.BookInfo.BookPageNo);
		MyWebView Web = (MyWebView) shown(Again).findViewById(R.id.mywebview);
		tall(shown(Again));
		// Calling onPageFinished by hand and idling the looper restores the stored position 300 on
		// the reopened page.
		shadowOf(Web).getWebViewClient().onPageFinished(Web, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, ((ScrollView) shown(Again).findViewById(R.id.PageScrollView)).getScrollY());
	}

	@Test
	public void BookmarkIsSavedUnderThePageKeyWithItsTitle() {
		MainPageActivity Main = mainPage();
		PageViewActivity Page = open(Main, "1", 4);
		shadowOf(Page).clickMenuItem(R.id.menu_bookmark);
		AlertDialog D = dialog();
		EditText Title = (EditText) D.findViewById(R.id.bookmark_title);
		// The title field starts with the page title.
		assertEquals(title(Page), Title.getText().toString());
		Title.setText("درس اخلاق");
		press(D, DialogInterface.BUTTON_POSITIVE);
		SharedPreferences P = Main.getSharedPreferences("booklib", 0);
		// The page number is part of each key, 1@4 for book 1 page 4, so the book key is stored as
		// the value and no separate page-number key is written.
		assertEquals("1", P.getString("MarkBookInfo#1@4", ""));
		assertEquals("درس اخلاق", P.getString("MarkTitle#1@4", ""));
		assertFalse(P.contains("MarkPageNo#1@4"));
		assertEquals(Main.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());

		// With MarkTitle empty a new dialog falls back to the book title and the page number.
		Page.BookInfo.MarkTitle = "";
		BookmarkDialog Fresh = new BookmarkDialog();
		Bundle Args = new Bundle();
		Args.putSerializable("BookInfo", Page.BookInfo);
		Fresh.setArguments(Args);
		Fresh.show(Page.getSupportFragmentManager(), "mark");
		assertEquals("کتاب نخست - صفحه 4", ((EditText) dialog().findViewById(R.id.bookmark_title)).getText().toString());
	}

	@Test
	public void GotoListsPagesInReadingOrderAndOpensTheChosenOne() {
		MainPageActivity Main = mainPage();
		ReadActivity Read = start(ReadActivity.class, null);
		click(Read, Read.getString(R.string.gotopart));
		AlertDialog D = dialog();
		Spinner Books = (Spinner) D.findViewById(R.id.goto_booklist), Pages = (Spinner) D.findViewById(R.id.goto_pagelist);
		// Selecting book 2 refills the page spinner once the looper idles: 3 pages starting at 1,
		// so position 2 opens page 3.
		Books.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Pages.getAdapter().getCount());
		assertEquals(1, Pages.getAdapter().getItem(0));
		Pages.setSelection(2);
		press(D, DialogInterface.BUTTON_POSITIVE);
		PageViewActivity Page = follow(Read, PageViewActivity.class);
		assertEquals("2", Page.BookInfo.BookKey);
		assertEquals(3, Page.BookInfo.BookPageNo);

		// With book 1's Next set to app only book 1 remains, and the dialog drops the book spinner
		// and lists book 1's 5 pages.
		OrderTest.sql(Main, "update bookinfo set Next='app' where BookKey='1'");
		Read = start(ReadActivity.class, null);
		click(Read, Read.getString(R.string.gotopart));
		D = dialog();
		assertNull("one book: no book list", D.findViewById(R.id.goto_booklist));
		assertEquals(5, ((Spinner) D.findViewById(R.id.goto_pagelist)).getAdapter().getCount());
	}

	@Test
	public void EmptyListsAreGreyAndSaySo() {
		mainPage();
		ReadActivity Read = start(ReadActivity.class, null);
		// With no bookmarks or last-read pages saved yet, row 3 of the read menu is drawn grey.
		assertEquals(Color.GRAY, ((TextView) list(Read).getAdapter().getView(3, null, list(Read)).findViewById(R.id.item_title)).getCurrentTextColor());
		click(Read, Read.getString(R.string.toc_bookmark));
		// The two empty lists answer a tap with a toast instead of opening.
		assertEquals(Read.getString(R.string.bookmark_empty), ShadowToast.getTextOfLatestToast());
		click(Read, Read.getString(R.string.lastread));
		assertEquals(Read.getString(R.string.lastread_empty), ShadowToast.getTextOfLatestToast());
		// The all-pages entry still opens its index.
		click(Read, Read.getString(R.string.toc_all_page));
		follow(Read, MainIndexActivity.class);
	}

	@Test
	public void SettingsAndNightModeShapeTheNextPage() {
		MainPageActivity Main = mainPage();
		click(Main, Main.getString(R.string.menu_settings));
		SettingsActivity Settings = follow(Main, SettingsActivity.class);
		// The font defaults to mitra, and each check below is saved as soon as it is made, as
		// FontFace shows without leaving the screen.
		assertEquals(R.id.mitra, ((RadioGroup) Settings.findViewById(R.id.font_list)).getCheckedRadioButtonId());
		((RadioGroup) Settings.findViewById(R.id.font_list)).check(R.id.zar);
		((RadioGroup) Settings.findViewById(R.id.size_list)).check(R.id.large);
		((RadioGroup) Settings.findViewById(R.id.bold_list)).check(R.id.regular);
		assertEquals(R.id.zar, Main.getSharedPreferences("booklib", 0).getInt("FontFace", 0));
		PageViewActivity Page = open(Main, "1", 1);
		// The next page's inline style carries the chosen face, normal weight and large size: 27px
		// text on 40px lines.
		assertTrue(html(Page).contains("font-family:zar;font-weight:normal;line-height:40px;font-size:27px"));
		assertFalse(html(Page).contains("background-color:black"));
		assertEquals(Main.getApp().Zar, new MyTextView(Main).getTypeface());
		// MyTextView reads the same settings: the Zar typeface and a text size that is 27 once
		// divided by the scaled density.
		assertEquals(27f, new MyTextView(Main).getTextSize() / Main.getResources().getDisplayMetrics().scaledDensity, 0.01);

		// Night mode restarts the page as a new activity with white text on black; day mode
		// restarts it again without the black background.
		shadowOf(Page).clickMenuItem(R.id.night_mode);
		PageViewActivity Night = follow(Page, PageViewActivity.class);
		assertTrue(html(Night).contains("color:white;background-color:black;"));
		shadowOf(Night).clickMenuItem(R.id.day_mode);
		assertFalse(html(follow(Night, PageViewActivity.class)).contains("background-color:black"));
	}

	@Test
	public void HtmlEntriesShowTheirAssetsPages() throws Exception {
		MainPageActivity Main = mainPage();
		String[] Entries = {"پیشگفتار", Main.getString(R.string.bio), Main.getString(R.string.help)};
		String[] Pages = {"intro.htm", "Bio.htm", "help.htm"};
		for (int i = 0; i < Entries.length; i++) {
			click(Main, Entries[i]);
			WebPageViewActivity Web = follow(Main, WebPageViewActivity.class);
			assertEquals(Entries[i], Web.getTitle().toString());
			// The web view is the first child of the content view and is loaded with the asset's
			// file URL.
			assertEquals("file:///android_asset/" + Pages[i], shadowOf((WebView) ((ViewGroup) Web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
			// Opening the asset proves each named page is packaged; a missing one throws.
			Main.getAssets().open(Pages[i]).close();
		}
	}
}

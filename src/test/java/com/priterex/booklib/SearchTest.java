/*
 * Drives the app's search screens under Robolectric, with the platform SearchManager replaced by
 * SystemSearch so that a search request is recorded instead of opening a dialog. systemSearch
 * builds, from that record, the ACTION_SEARCH intent the dialog would send. results waits for a
 * SearchActivity to finish its pass and reads each list row as title|text or title|text|page. The
 * tests go from the main page through choosing books, searching and opening a hit, and check the
 * stored query, the highlighted page HTML and the page menu along the way.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registers the shadow, so every SearchManager in these tests is a SystemSearch whose static
 * fields carry the latest request over to systemSearch.
 */
@Config(shadows = SearchTest.SystemSearch.class)
public class SearchTest extends AppTest {

	/** The system's search: remembers what an activity asked for and sends what the dialog would. */
	@Implements(SearchManager.class)
	public static class SystemSearch {
		/**
		 * Component named by the latest startSearch; systemSearch uses it to check who asked.
		 */
		static ComponentName From;
		/**
		 * Extras bundle of the latest startSearch, passed on unchanged as SearchManager.APP_DATA.
		 */
		static Bundle AppData;

		@Implementation
		protected void startSearch(String Query, boolean Select, ComponentName Launch, Bundle appData, boolean Global) {
			From = Launch;
			AppData = appData;
		}
	}

	/** The intent the search dialog sends when Query is typed, to the asking activity's default searchable. */
	static Intent systemSearch(MyActivity A, String Query) throws Exception {
		// The request must come from A itself, or the intent would target another activity's
		// searchable.
		assertEquals(A.getComponentName(), SystemSearch.From);
		// GET_META_DATA is needed for metaData to be filled in with the manifest's
		// default_searchable value.
		String Searchable = A.getPackageManager().getActivityInfo(SystemSearch.From, PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		// The meta-data value is appended straight to the package name, so it must be a name
		// relative to the package, beginning with a dot.
		return new Intent(Intent.ACTION_SEARCH).setClassName(A, A.getPackageName() + Searchable)
				.putExtra(SearchManager.QUERY, Query).putExtra(SearchManager.APP_DATA, SystemSearch.AppData);
	}

	static ArrayList<String> results(SearchActivity S) throws InterruptedException {
		// The button turns back to start when the pages are searched, the count comes last.
		waitFor(() -> ((Button) S.findViewById(R.id.StopBtn)).getText().equals(S.getString(R.string.start))
				&& ((TextView) S.findViewById(R.id.labelTextView)).getText().toString().startsWith(S.getString(R.string.no_res)));
		// This local R hides the resource class R, so the row lookups below spell out
		// com.priterex.booklib.R.
		ArrayList<String> R = new ArrayList<String>();
		ListView L = list(S);
		// getView with a null convertView builds a fresh row each time, so each string reflects
		// row i alone.
		for (int i = 0; i < L.getAdapter().getCount(); i++) {
			View v = L.getAdapter().getView(i, null, L);
			// Rows without a res_page view give title|text only; rows with one add a third |page
			// part, as in the hits ending in |1 or |5 below.
			R.add(((TextView) v.findViewById(com.priterex.booklib.R.id.res_title)).getText() + "|" + ((TextView) v.findViewById(com.priterex.booklib.R.id.res_text)).getText()
					+ (v.findViewById(com.priterex.booklib.R.id.res_page) == null ? "" : "|" + ((TextView) v.findViewById(com.priterex.booklib.R.id.res_page)).getText()));
		}
		return R;
	}

	@Test
	public void SearchOverChosenBooksFindsLetterVariantsAndOpensTheHitHighlighted() throws Exception {
		MainPageActivity Main = mainPage();
		// the search key
		assertTrue(Main.onSearchRequested());
		// The search key on the main page leads to the book choice screen rather than to a system
		// search.
		follow(Main, SearchBookIndexActivity.class);
		click(Main, Main.getString(R.string.Search));
		SearchBookIndexActivity Choose = follow(Main, SearchBookIndexActivity.class);
		assertEquals(2, ((ListView) Choose.findViewById(R.id.Main_index_listView)).getAdapter().getCount());
		Button Go = (Button) Choose.findViewById(R.id.SearchBtn);
		// With the box empty, the no-query alert comes first; the no-book alert is reached only
		// once text is typed.
		Go.performClick();
		assertEquals(Choose.getString(R.string.search_noquery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		EditText Query = (EditText) Choose.findViewById(R.id.SearchEditText);
		Query.requestFocus();
		Query.setText("کتاب");
		Go.performClick();
		assertEquals(Choose.getString(R.string.search_nobooksel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((CheckBox) Choose.findViewById(R.id.SelAllCB)).setChecked(true);
		assertTrue(((TextView) Choose.findViewById(R.id.SelLB)).getText().toString().endsWith("2"));
		Go.performClick();
		SearchActivity Search = follow(Choose, SearchActivity.class);
		// Four hits come back: three from the first book on pages 1, 1 and 5, and one from the
		// second. The query's first letter has a different form from the one in the hit texts, so
		// the match treats the two forms alike.
		ArrayList<String> Hits = results(Search);
		assertEquals("کتاب نخست/فصل يك|اين كتاب درباره علم و ادب است.|1", Hits.get(0));
		assertEquals("کتاب نخست/فصل يك|خواندن كتاب، دانش مي‌افزايد|1", Hits.get(1));
		assertEquals("کتاب نخست/بخش دوم|پايان كتاب نخست؛ كتابي ديگر بخوانيد.|5", Hits.get(2));
		assertEquals("کتاب دوم/گفتارها|متن گفتار نخست درباره كتاب.|1", Hits.get(3));
		assertEquals(4, Hits.size());
		assertEquals(Search.getString(R.string.start), ((Button) Search.findViewById(R.id.StopBtn)).getText());
		// The last query is kept in the booklib preferences under SearchQuery.
		assertEquals("کتاب", Main.getSharedPreferences("booklib", 0).getString("SearchQuery", ""));

		// Hit index 2 opens page 5, with every match wrapped in a red font tag, including the one
		// at the start of a longer word.
		click(list(Search), 2);
		PageViewActivity Page = follow(Search, PageViewActivity.class);
		assertEquals(5, Page.BookInfo.BookPageNo);
		assertTrue(ReadingTest.html(Page).contains("پايان <font color=red>كتاب</font> نخست؛ <font color=red>كتاب</font>ي"));
		// A page opened from the results has no search-in-page item in its menu.
		assertNull(shadowOf(Page).getOptionsMenu().findItem(R.id.menu_Search_in_page));
	}

	@Test
	public void SearchInAPageOrABookGoesThroughTheSystemSearchAndMatchesDiacritics() throws Exception {
		MainPageActivity Main = mainPage();
		// Opens page 2 of book key 1, so the search-in-page item calls startSearch with PageNo 2
		// in its app data.
		PageViewActivity Page = ReadingTest.open(Main, "1", 2);
		shadowOf(Page).clickMenuItem(R.id.menu_Search_in_page);
		Intent Sent = systemSearch(Page, "علم");
		assertEquals(Intent.ACTION_SEARCH, Sent.getAction());
		assertEquals(2, Sent.getBundleExtra(SearchManager.APP_DATA).getInt("PageNo"));
		SearchActivity Search = start(SearchActivity.class, Sent);
		ArrayList<String> Hits = results(Search);
		assertEquals(1, Hits.size());
		// The hit's word carries a mark the query lacks, and the row's text ends with the page
		// number 2 instead of a separate page view.
		assertTrue(Hits.get(0), Hits.get(0).endsWith("عِلم بهتر از مال است.(صفحه 2)"));

		shadowOf(Page).clickMenuItem(R.id.menu_Search_in_book);
		// Search in book reaches the same SearchActivity through onNewIntent, and the hits widen
		// from one page to both pages of the book.
		Search.onNewIntent(systemSearch(Page, "علم"));
		assertEquals("both pages of the book", 2, results(Search).size());

		// After this change to book 1's row and a list refresh, the main page passes only one book
		// in BookInfoArray, and its search finds 3 hits.
		OrderTest.sql(Main, "update bookinfo set Next='app' where BookKey='1'");
		Main.FillBookList();
		click(Main, Main.getString(R.string.Search));
		Sent = systemSearch(Main, "کتاب");
		assertEquals(1, ((ArrayList<?>) Sent.getBundleExtra(SearchManager.APP_DATA).getSerializable("BookInfoArray")).size());
		assertEquals(3, results(start(SearchActivity.class, Sent)).size());
	}

	@Test
	public void MarksInTheQueryMatchAsTypedAndAScreenWithNoBooksIgnoresStart() throws Exception {
		MainPageActivity Main = mainPage();
		ArrayList<BookInfoClass> Book2 = new ArrayList<BookInfoClass>();
		Book2.add(Main.getApp().FromBookKey(Main, "2"));
		Bundle AppData = new Bundle();
		AppData.putSerializable("BookInfoArray", Book2);
		Intent Sent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "(ع)");
		// The app data goes on a copy, so Sent itself stays without books for the case below.
		SearchActivity Search = start(SearchActivity.class, new Intent(Sent).putExtra(SearchManager.APP_DATA, AppData));
		assertEquals(1, results(Search).size());
		click(list(Search), 0);
		// The highlighted span takes in the parentheses, so they match as plain characters.
		assertTrue(ReadingTest.html(follow(Search, PageViewActivity.class)).contains("امام <font color=red>(ع)</font>."));

		SearchActivity NoBooks = start(SearchActivity.class, Sent);
		// With no books in its intent, pressing the button begins no search, and the button still
		// reads start.
		NoBooks.findViewById(R.id.StopBtn).performClick();
		assertEquals(NoBooks.getString(R.string.start), ((Button) NoBooks.findViewById(R.id.StopBtn)).getText());
	}
}

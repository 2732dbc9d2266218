/*
 * Checks how each main-menu entry maps to an action, an icon and its fields, the unread badges on
 * the main rows, and what the lectures, about and exit entries do when tapped.
 */
package com.priterex.booklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends AppTest {

	static MenuAction[] actions(MainPageActivity Page) {
		// One action per entry of MainItems, read in list order through GetItemInfo.
		MenuAction[] A = new MenuAction[Page.Items.MainItems.size()];
		for (int i = 0; i < A.length; i++) A[i] = Page.Items.GetItemInfo(i).Action;
		return A;
	}

	@Test
	public void EachEntryFormatMapsToItsActionAndIcon() {
		MainPageActivity Main = mainPage();
		assertArrayEquals(new MenuAction[]{MenuAction.READ, MenuAction.INDEX, MenuAction.SEARCH, MenuAction.BOOK,
				MenuAction.DINDEX, MenuAction.APP, MenuAction.LECS, MenuAction.SETTINGS, MenuAction.TOOLS, MenuAction.HTML,
				MenuAction.HTML, MenuAction.HTML, MenuAction.ABOUT, MenuAction.EXIT}, actions(Main));
		int[] Icons = {R.drawable.read, R.drawable.index, R.drawable.search, R.drawable.list, R.drawable.read, R.drawable.run,
				R.drawable.lec, R.drawable.settings, R.drawable.tools, R.drawable.info, R.drawable.info, R.drawable.help,
				R.drawable.info, R.drawable.exit};
		for (int i = 0; i < Icons.length; i++) assertEquals(Icons[i], Main.Items.GetItemInfo(i).IconResID);
		// DIndexIdx points at the folder entry, row 4 in the action list; row 9 is the first HTML
		// entry, whose page name is intro.
		MenuItemInfo Folder = Main.Items.GetItemInfo(Main.Items.DIndexIdx), Page = Main.Items.GetItemInfo(9);
		assertEquals("1", Folder.getKey());
		assertEquals("7", Folder.getVal());
		assertEquals("intro", Page.HtmlName);
		assertEquals("پیشگفتار", Page.Text);
		assertEquals(5, Main.Items.AppListIdx);
		// The book entry at row 3 is keyed seir.
		assertEquals("seir", Main.Items.GetItemInfo(3).getKey());
		// badges: all unread pages on read and index, the folder's and the apps list's own
		assertTrue(text(list(Main), 0).endsWith("(4)"));
		assertTrue(text(list(Main), 4).endsWith("(2)"));
		assertTrue(text(list(Main), 5).endsWith("(1)"));

		// Lectures open a nested main page titled with the lecs string and holding three actions
		// of its own.
		click(list(Main), 6);
		MainPageActivity Lecs = follow(Main, MainPageActivity.class);
		assertEquals(Main.getString(R.string.lecs), Lecs.getTitle().toString());
		assertArrayEquals(new MenuAction[]{MenuAction.LECSUB, MenuAction.LECALPHA, MenuAction.MEDIADOWNLOADEDLIST}, actions(Lecs));

		click(list(Main), 12);
		MainPageActivity About = follow(Main, MainPageActivity.class);
		assertEquals(Main.getString(R.string.about_title), About.getTitle().toString());
		assertEquals(3, list(About).getAdapter().getCount());

		// The exit entry at row 13 finishes the main page.
		click(list(Main), 13);
		assertTrue(Main.isFinishing());
	}
}

package com.priterex.booklib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A menu page: the main menu at the top level, or a submenu (about, lectures) named by the
 * "ItemsID" extra. The top level stores the page order of every book when the app is new or was
 * updated, and asks the server for a newer app and then for new books and pages.
 */
public class MainPageActivity extends MyActivity {
	GlobalApp App;
	ListView MainList;
	MenuItems Items = new MenuItems();
	BookInfoClass ApplistBookInfo;
	TocIDClass DIndexTocID;
	int bookCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		App = getApp();
		setTitle(getIntent().getIntExtra("MenuTitleID", R.string.app_name));
		boolean TopLevel = !getIntent().hasExtra("ItemsID");
		Items.FillItemInfo(this, getIntent().getIntExtra("ItemsID", R.array.MainItems));
		MainList = (ListView) findViewById(android.R.id.list);
		MainList.setAdapter(Items.GetAdapter(this));
		MainList.setOnItemClickListener(Items.GetItemClick(this));
		if (!TopLevel) return;

		String LastUpdateTime = String.valueOf(App.AppLastUpdateTime);
		if (!App.getSharedString("AppLastUpdateTime", "").equals(LastUpdateTime)) {
			ArrayList<BookInfoClass> AllBooks = App.GetBookList(this);
			AllBooks.addAll(App.InvisibleBookList);
			bookCounter = 1;
			UpdatePageNos(null, AllBooks, AllBooks.size());
			App.putSharedString("AppLastUpdateTime", LastUpdateTime);
		}

		CheckAppApkUpdate ApkUpdate = new CheckAppApkUpdate(this, App.getAppKey());
		ApkUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
			@Override
			public void Update(boolean succeeded) {
				if (!App.EnableBookUpdate) return;
				CheckAppDataUpdate DataUpdate = new CheckAppDataUpdate(MainPageActivity.this);
				DataUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
					@Override
					public void Update(boolean succeeded) {
						FillBookList();
					}
				});
				DataUpdate.execute();
			}
		});
		ApkUpdate.execute();
	}

	/**
	 * Reloads the books, the unread counts and the badges of the apps and TOC-folder entries,
	 * then redraws the list; it may run off the UI thread.
	 */
	void FillBookList() {
		App.GetBookList(this);
		ApplistBookInfo = App.FromBookKey(this, "app");
		DIndexTocID = null;
		if (Items.DIndexIdx != -1) {
			MenuItemInfo Info = Items.GetItemInfo(Items.DIndexIdx);
			BookInfoClass Book = App.FromBookKey(this, Info.getKey());
			if (Book != null) DIndexTocID = Book.GetTocByID(this, Integer.parseInt(Info.getVal()));
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainList.invalidateViews();
			}
		});
	}

	/**
	 * Stores the page order of each book, counting the books from bookCounter up to Count on the
	 * progress dialog when there is one.
	 */
	void UpdatePageNos(final ProgressDialog pDlg, ArrayList<BookInfoClass> Books, final int Count) {
		for (BookInfoClass Book : Books) {
			App.UpdatePageNos(this, Book.BookID);
			if (pDlg != null) {
				final String Mess = getResources().getString(R.string.preparing) + " " + bookCounter + "/" + Count;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDlg.setMessage(Mess);
					}
				});
			}
			bookCounter++;
		}
	}

	@Override
	public boolean onSearchRequested() {
		if (App.NoBooks != 1) {
			startActivity(new Intent(this, SearchBookIndexActivity.class));
			return true;
		}
		Bundle appData = new Bundle();
		appData.putSerializable("BookInfoArray", App.GetBookList(this));
		appData.putInt("PageNo", -1);
		startSearch(getSharedPreferences(App.getAppKey(), MODE_PRIVATE).getString("SearchQuery", ""), true, appData, false);
		return true;
	}

	/** The counts may have changed in any activity started from here. */
	@Override
	protected void onResume() {
		super.onResume();
		FillBookList();
	}
}

package com.priterex.booklib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * One level of a book's table of contents in one media ("TocMediaType"), below the folder
 * "TocParID" (-1 for the top). A folder opens its entries, a page is marked read and opened, and
 * in the seir list a page names a main book, which opens. The unread marks cleared here and below
 * travel back as the result code.
 */
public class BookIndexActivity extends MyActivity {
	GlobalApp App;
	BookInfoClass BookInfo;
	MediaTypes TocMediaType;
	int TocParID;
	ArrayList<BookInfoClass> SeirBooks;
	ArrayAdapter<TocIDClass> Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		App = getApp();
		BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		TocMediaType = (MediaTypes) getIntent().getSerializableExtra("TocMediaType");
		TocParID = getIntent().getIntExtra("TocParID", -1);
		setTitle(App.GetUnreadSpan(BookInfo.Title, getIntent().getIntExtra("Unreads", 0)));

		Adapter = new ArrayAdapter<TocIDClass>(this, R.layout.list_view_item, R.id.item_title, BookInfo.TocIDs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView Title = (TextView) v.findViewById(R.id.item_title);
				TocIDClass TocID = getItem(position);
				if (TocID.PageNo == -1)
					Title.setText(App.GetUnreadSpan(TocID.Title, TocID.Unreads.GetUnreadVal(TocMediaType)));
				else if (TocID.Media.HasUnread(TocMediaType))
					Title.setText(App.GetUnreadSpan(TocID.Title));
				else
					Title.setText(TocID.Title);
				return v;
			}
		};
		FillList();
		ListView MainList = (ListView) findViewById(android.R.id.list);
		MainList.setAdapter(Adapter);
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TocIDClass TocID = BookInfo.TocIDs.get(position);
				if (TocID.PageNo == -1) {
					Intent intent = new Intent(BookIndexActivity.this, BookIndexActivity.class);
					intent.putExtra("BookInfo", BookInfo);
					intent.putExtra("TocMediaType", TocMediaType);
					intent.putExtra("TocParID", TocID.ID);
					startActivityForResult(intent, ActivityResult.FROM_BOOK_INDEX.value());
				}
				else if (BookInfo.IsSeir) {
					// SeirBooks holds the books of the pages of this level, in list order.
					int BookIdx = 0;
					for (int i = 0; i < position; i++)
						if (BookInfo.TocIDs.get(i).PageNo != -1) BookIdx++;
					MainIndexActivity.OpenBook(BookIndexActivity.this, SeirBooks.get(BookIdx));
				}
				else {
					if (TocID.Media.HasUnread(TocMediaType)) {
						TocID.ClearUnread(BookIndexActivity.this, TocMediaType);
						AddCleared(1);
						Adapter.notifyDataSetChanged();
					}
					BookInfo.BookPageNo = TocID.PageNo;
					Intent intent = new Intent(BookIndexActivity.this, PageViewActivity.class);
					intent.putExtra("BookInfo", BookInfo);
					startActivity(intent);
				}
			}
		});
	}

	void FillList() {
		try {
			BookInfo.FillTocIDs(this, TocParID, TocMediaType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (BookInfo.IsSeir) SeirBooks = BookInfo.GetCurSeirBookList(this);
		Adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_index, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// UpdateAllTocUnreads clears only the pages of the level shown.
		menu.findItem(R.id.menu_mark_all_read).setVisible(!BookInfo.AllFolder);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_mark_all_read) {
			AddCleared(BookInfo.UpdateAllTocUnreads(this, App.getAppKey()));
			FillList();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int reqCode, int clearUnreads, Intent data) {
		super.onActivityResult(reqCode, clearUnreads, data);
		AddCleared(clearUnreads);
		FillList();
	}
}

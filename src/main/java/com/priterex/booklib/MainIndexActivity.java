package com.priterex.booklib;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * "ListType" toc_all_page: the books of the main list with covers and unread counts, a tap opens
 * the book. lastread or toc_bookmark: the "AddressList" entries, a tap opens the page and a long
 * tap removes the entry. The unread marks cleared below travel back as the result code.
 */
public class MainIndexActivity extends MyActivity {
	GlobalApp App;
	int ListType;
	ArrayList<BookInfoClass> BookList;
	ArrayAdapter<BookInfoClass> Adapter;
	/** The row of the book opened last, re-read when it returns. */
	int OpenedIdx;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		App = getApp();
		ListType = getIntent().getIntExtra("ListType", R.string.toc_all_page);
		setTitle(ListType);
		if (ListType == R.string.toc_all_page)
			BookList = App.GetBookList(this);
		else
			BookList = (ArrayList<BookInfoClass>) getIntent().getSerializableExtra("AddressList");

		Adapter = new ArrayAdapter<BookInfoClass>(this, R.layout.list_view_item, R.id.item_title, BookList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView Title = (TextView) v.findViewById(R.id.item_title);
				BookInfoClass Book = getItem(position);
				if (ListType == R.string.toc_all_page) {
					Title.setText(App.GetUnreadSpan(Book.Title, Book.Unreads.All()));
					Title.setCompoundDrawables(null, null, GetCover(Book), null);
				}
				else if (Book.MarkTitle.equals(""))
					Title.setText(Book.Title + " - " + getResources().getString(R.string.page) + " " + Book.BookPageNo);
				else
					Title.setText(Book.MarkTitle);
				return v;
			}
		};
		ListView MainList = (ListView) findViewById(android.R.id.list);
		MainList.setAdapter(Adapter);
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				BookInfoClass Book = BookList.get(position);
				if (ListType == R.string.toc_all_page) {
					OpenedIdx = position;
					OpenBook(MainIndexActivity.this, Book);
				}
				else {
					Intent intent = new Intent(MainIndexActivity.this, PageViewActivity.class);
					intent.putExtra("BookInfo", Book);
					startActivity(intent);
				}
			}
		});
		if (ListType != R.string.toc_all_page)
			MainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					BookInfoClass Book = BookList.remove(position);
					boolean IsMark = ListType == R.string.toc_bookmark;
					App.RemoveSharedBookList(MainIndexActivity.this, Book.BookKey, Book.BookPageNo, IsMark ? "Mark" : "Last", IsMark);
					Adapter.notifyDataSetChanged();
					return true;
				}
			});
	}

	/** The cover from assets img/, else the downloaded one. */
	Drawable GetCover(BookInfoClass Book) {
		Drawable DR;
		try {
			InputStream IS = getAssets().open("img/" + Book.BookKey + ".jpg");
			DR = Drawable.createFromStream(IS, null);
			IS.close();
			DR.setBounds(0, 0, Integer.parseInt(getResources().getString(R.string.BookImageWidth)), Integer.parseInt(getResources().getString(R.string.BookImageHeight)));
		} catch (IOException e) {
			DR = App.GetLocalImageDR("img/" + Book.BookKey + ".jpg");
			DR.setBounds(0, 0, 75, 75);
		}
		return DR;
	}

	/**
	 * Opens a book's media choice, or its TOC in the media that MenuItems would choose.
	 */
	static void OpenBook(MyActivity context, BookInfoClass Book) {
		Intent intent;
		if (Book.NeedMediaSelect(context))
			intent = new Intent(context, MediaSelectActivity.class);
		else {
			intent = new Intent(context, BookIndexActivity.class);
			MediaTypes TocMediaType = MediaTypes.TEXT;
			if (Book.Media.HasAudio) TocMediaType = MediaTypes.AUDIO;
			if (Book.Media.HasVideo) TocMediaType = MediaTypes.VIDEO;
			if (Book.Media.HasApp) TocMediaType = MediaTypes.APP;
			intent.putExtra("TocMediaType", TocMediaType);
		}
		intent.putExtra("BookInfo", Book);
		context.startActivityForResult(intent, ActivityResult.FROM_BOOK_INDEX.value());
	}

	@Override
	protected void onActivityResult(int reqCode, int clearUnreads, Intent data) {
		super.onActivityResult(reqCode, clearUnreads, data);
		AddCleared(clearUnreads);
		// App.FromBookKey leaves App.AllUnreads alone: the activity below lowers it by the result.
		if (ListType == R.string.toc_all_page) {
			BookList.set(OpenedIdx, App.FromBookKey(this, BookList.get(OpenedIdx).BookKey));
			Adapter.notifyDataSetChanged();
		}
	}
}

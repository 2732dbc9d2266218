package com.priterex.booklib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A row for each media the "BookInfo" book has, and one for its downloaded files when there are
 * any; a row opens the book's TOC in that media. Cleared unread marks travel back as the result.
 */
public class MediaSelectActivity extends MyActivity {
	BookInfoClass BookInfo;
	ArrayList<MediaTypes> Types = new ArrayList<MediaTypes>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		setTitle(BookInfo.Title);
		ArrayList<String> Items = new ArrayList<String>();
		if (BookInfo.Media.HasText) { Items.add(getString(R.string.media_text)); Types.add(MediaTypes.TEXT); }
		if (BookInfo.Media.HasAudio) { Items.add(getString(R.string.media_audio)); Types.add(MediaTypes.AUDIO); }
		if (BookInfo.Media.HasVideo) { Items.add(getString(R.string.media_video)); Types.add(MediaTypes.VIDEO); }
		if (BookInfo.Media.HasApp) { Items.add(getString(R.string.media_app)); Types.add(MediaTypes.APP); }
		// The downloaded row has no media of its own: it lists the downloaded audio.
		if (BookInfo.HasDownloads(this)) { Items.add(getString(R.string.media_downloaded)); Types.add(null); }

		ListView MainList = (ListView) findViewById(android.R.id.list);
		MainList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_view_item, R.id.item_title, Items));
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(MediaSelectActivity.this, BookIndexActivity.class);
				MediaTypes TocMediaType = Types.get(position);
				BookInfoClass Book = BookInfo;
				if (TocMediaType == null) {
					TocMediaType = MediaTypes.AUDIO;
					Book = getApp().FromBookKey(MediaSelectActivity.this, BookInfo.BookKey);
					if (Book.GetDownloadCount(MediaSelectActivity.this) == 0) {
						try {
							Book.UpdateDownloadedMediaIndex(MediaSelectActivity.this, TocMediaType);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					Book.IsDownloadedList = true;
				}
				intent.putExtra("BookInfo", Book);
				intent.putExtra("TocMediaType", TocMediaType);
				startActivityForResult(intent, ActivityResult.FROM_BOOK_INDEX.value());
			}
		});
	}

	@Override
	protected void onActivityResult(int reqCode, int clearUnreads, Intent data) {
		super.onActivityResult(reqCode, clearUnreads, data);
		AddCleared(clearUnreads);
	}
}

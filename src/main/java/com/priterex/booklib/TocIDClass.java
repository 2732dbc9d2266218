package com.priterex.booklib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priterex.booklib.db.MyDBHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One row of a book's table of contents: a folder (PageNo -1) or a page. A folder's unread counts
 * are kept in its text column (in DownContent, which has no text, in its Next column).
 */
public class TocIDClass implements Serializable {
	private static final long serialVersionUID = 1L;
	/** The one date format of the database and the update server. */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public int ID, ParID = -1, PageNo = -1, BookID = -1;
	public String Title;
	public MediaInfo Media = new MediaInfo(0);
	public float Size;
	public Date UDate;
	public Unreads Unreads = new Unreads();

	public TocIDClass(int ID) {
		this.ID = ID;
	}

	public TocIDClass(MyDBHelper db, Cursor c, int BookID) throws UnsupportedEncodingException {
		this.BookID = BookID;
		ID = c.getInt(c.getColumnIndex("ID"));
		ParID = c.getInt(c.getColumnIndex("ParID"));
		PageNo = c.getInt(c.getColumnIndex("PageNo"));
		// A page with no title of its own continues the page before it and is left out of the
		// lists.
		Title = c.isNull(c.getColumnIndex("Title")) ? null : db.GetBlob(c, "Title");
		Media = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
		Size = c.getFloat(c.getColumnIndex("Size"));
		UDate = GetDate(c.getString(c.getColumnIndex("Date")));
		if (PageNo == -1) {
			int Idx = c.getColumnIndex("Text");
			if (Idx == -1) Idx = c.getColumnIndex("Next");
			String Val = c.getString(Idx);
			if (Val != null) Unreads = new Unreads(Val.getBytes());
		}
	}

	public static Date GetDate(String Str) {
		if (Str == null) return null;
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(Str);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String GetFormattedDate(Date TheDate) {
		return TheDate == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(TheDate);
	}

	/** A title without the markup of a list entry. */
	public static String ClearTocItem(String Title) {
		return Title.replaceAll("<[^>]*>", "").trim();
	}

	/**
	 * Counts the unread pages of each media for each folder, through all its subfolders, and for
	 * the whole book; stores each folder's counts and returns the book's. The cursor gives
	 * ID, ParID, PageNo and Media of every row of the book.
	 */
	public Unreads FillUnreads(SQLiteDatabase db, Cursor c, BookInfoClass Book) {
		Unreads BookUnreads = new Unreads();
		Map<Integer, Integer> Parents = new HashMap<Integer, Integer>();
		Map<Integer, Unreads> Folders = new LinkedHashMap<Integer, Unreads>();
		ArrayList<int[]> Pages = new ArrayList<int[]>();
		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex("ID")), parid = c.getInt(c.getColumnIndex("ParID"));
			Parents.put(id, parid);
			if (c.getInt(c.getColumnIndex("PageNo")) == -1) Folders.put(id, new Unreads());
			else Pages.add(new int[]{parid, c.getInt(c.getColumnIndex("Media"))});
		}
		c.close();
		for (int[] Page : Pages) {
			MediaInfo PageMedia = new MediaInfo(Page[1]);
			for (MediaTypes Type : MediaTypes.values()) {
				if (!PageMedia.HasUnread(Type)) continue;
				BookUnreads.Add(Type, 1);
				for (int Par = Page[0]; Folders.containsKey(Par); Par = Parents.get(Par))
					Folders.get(Par).Add(Type, 1);
			}
		}
		for (Map.Entry<Integer, Unreads> Folder : Folders.entrySet())
			db.execSQL("update bookContent set text=? where BookID=? and ID=?",
					new Object[]{Folder.getValue().Str(), Book.BookID, Folder.getKey()});
		return BookUnreads;
	}

	/**
	 * Marks this page read for the media and lowers the counts of its folders and of its book.
	 */
	public void ClearUnread(MyActivity context, MediaTypes Type) {
		if (!Media.HasUnread(Type)) return;
		Media.ClearUnread(Type);
		new MyDBHelper(context).ClearUnread(BookID, ID, Media);
		for (int Par = ParID; Par != -1; ) {
			Unreads FolderUnreads = new Unreads(new MyDBHelper(context).GetTocUnreadVal(BookID, Par).getBytes());
			FolderUnreads.Add(Type, -1);
			new MyDBHelper(context).UpdateUnread(BookID, Par, FolderUnreads.Str());
			MyDBHelper db = new MyDBHelper(context);
			Cursor c = db.GetTocContentByID(BookID, Par);
			Par = c.moveToFirst() ? c.getInt(c.getColumnIndex("ParID")) : -1;
			c.close();
			db.close();
		}
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetBookInfoByID(context.getApp().getAppKey(), BookID);
		if (c.moveToFirst()) {
			BookInfoClass Book = new BookInfoClass(context, c);
			Book.Unreads.Add(Type, -1);
			Book.UpdateUnread(context);
		}
		c.close();
		db.close();
	}
}

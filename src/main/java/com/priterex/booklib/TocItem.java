package com.priterex.booklib;

/**
 * A page whose text a data update brought, so that its book's unread counts are recounted; only
 * its book is read.
 */
public class TocItem {
	public int bookID;

	public TocItem(int bookID, int id, int parID, int pageNo, int media) {
		this.bookID = bookID;
	}
}

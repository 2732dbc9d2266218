package com.priterex.booklib;

/**
 * A page whose text a data update brought, so that its book's unread counts are recounted.
 */
public class TocItem {
	public int bookID, id, parID, pageNo, media;

	public TocItem(int bookID, int id, int parID, int pageNo, int media) {
		this.bookID = bookID;
		this.id = id;
		this.parID = parID;
		this.pageNo = pageNo;
		this.media = media;
	}
}

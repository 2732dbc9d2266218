/*
 * Maps each result source to a fixed integer code, which value() returns.
 */
package com.priterex.booklib;

enum ActivityResult {
	FROM_MAIN_INDEX(41),
	FROM_MEDIA_SELECT(42),
	FROM_BOOK_INDEX(70),
	FROM_SETTINGS(121),
	FROM_APPLIST(110),
	FROM_MEDIADOWNLOADEDLIST(0);

	private int val;
	private ActivityResult (int newVal) {this.val = newVal;}
	public int value() { return this.val; }
}

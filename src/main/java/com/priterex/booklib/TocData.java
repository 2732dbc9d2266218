/*
 * Carries an app key, a book key and a TocID together as one value.
 */
package com.priterex.booklib;

public class TocData 
{
	String BookKey, AppKey;
	int TocID;
	
	public TocData (String AppKey, String BookKey, int TocID) 
	{
		this.AppKey = AppKey;
		this.BookKey = BookKey;
		this.TocID = TocID;
	}
	
}

package com.priterex.booklib;

/**
 * The kinds of media a book or page holds; SEIR lists books rather than media.
 */
public enum MediaTypes {
	TEXT,
	AUDIO,
	VIDEO,
	APP,
	SEIR
}

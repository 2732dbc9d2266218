package com.priterex.booklib;

/**
 * What a main menu entry does when tapped.
 */
enum MenuAction {
	READ,
	INDEX,
	SEARCH,
	SETTINGS,
	LECS,
	LECSUB,
	LECALPHA,
	MEDIADOWNLOADEDLIST,
	APP,
	BOOK,
	DINDEX,
	HTML,
	HELP,
	ABOUT,
	TOOLS,
	EXIT
}

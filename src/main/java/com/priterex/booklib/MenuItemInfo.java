package com.priterex.booklib;

/**
 * One main menu entry as MenuItems.FillItemInfo parses it.
 */
class MenuItemInfo {
	int ItemIdx;
	String Text;
	MenuAction Action;
	int IconResID;
	String HtmlName;
	private String Key;
	private String Val;

	String getKey() {
		return Key;
	}

	void setKey(String key) {
		Key = key;
	}

	String getVal() {
		return Val;
	}

	void setVal(String val) {
		Val = val;
	}
}

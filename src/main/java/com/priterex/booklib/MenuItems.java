/*
 * Turns a string-array resource into main-menu entries, then shows them in a list and opens the
 * matching screen when one is tapped. FillItemInfo must run first. It gives each array element a
 * MenuAction and an icon, fills MainItems and TextItems in step, and sets App, which the listener
 * and the adapter both read. The adapter displays TextItems, while clicks and icons look up
 * MainItems by the same list position, so the two lists must stay equal in length and order.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MenuItems {
	GlobalApp App;
	String AppKey;
	ArrayList<MenuItemInfo> MainItems = new ArrayList<MenuItemInfo>();
	public ArrayList<String> TextItems = new ArrayList<String>();
	
	/**
	 * Position of the last entry classified as APP or DINDEX, or -1 when there is none.
	 */
	int AppListIdx = -1;
	int DIndexIdx = -1;
	
	public MenuItemInfo GetItemInfo(int idx) {
		return MainItems.get(idx);
	}
	
	//Fill Item Info
	public ArrayList<MenuItemInfo> FillItemInfo(MyActivity context, int MenuResID) {
		// Classifies each entry in three tiers: the "@" form, then the "%" form, then the "#" form
		// or plain text. Returns MainItems itself, not a separate list.
		Resources Res = context.getResources();
		App = context.getApp();
		AppKey = App.getAppKey();
		
		List<String> items = new LinkedList<String>(Arrays.asList(Res.getStringArray(MenuResID)));
		
		int ItemIdx = 0;
		
		// Both lists are cleared so that a repeated call replaces the entries instead of appending
		// to them, which keeps positions aligned.
		MainItems.clear(); TextItems.clear();
		for(String Text : items) {
			MenuItemInfo Info = new MenuItemInfo();
			Info.ItemIdx = ItemIdx; 
			
			// The groups are lazy, so the first '@' ends the text, the second ends the key, and
			// the rest is a drawable name. For example "Lectures@lec@lec_icon" gives text
			// "Lectures", key "lec", action LECSUB and the icon named "lec_icon". Any key other
			// than the four listed becomes a BOOK key.
			Matcher M = Pattern.compile("(.+?)@(.+?)@(.+)").matcher(Text);
			if(M.find()) {
				Info.Text = M.group(1);
				
				if(M.group(2).equals("app")) {
					Info.setKey(M.group(2));
					Info.Action = MenuAction.APP; 
					AppListIdx = ItemIdx; 
				}
				else if(M.group(2).equals("lec")) {
					Info.setKey(M.group(2));
					Info.Action = MenuAction.LECSUB;
				}
				else if(M.group(2).equals("leca")) {
					Info.setKey(M.group(2));
					Info.Action = MenuAction.LECALPHA;
				}
				else if(M.group(2).equals("tocdwmedia")) { //Downloaded Media 
					Info.setKey(M.group(2));
					Info.Action = MenuAction.MEDIADOWNLOADEDLIST;
				}
				else {
					Info.setKey(M.group(2));
					Info.Action = MenuAction.BOOK;
				}
				
				// getIdentifier returns 0 when no drawable has that name, and the adapter then
				// draws no icon for the row.
				Info.IconResID = Res.getIdentifier(M.group(3), "drawable", context.getPackageName());
			}
			else {
				// In the "text%key%val" form, val must later parse as an integer TOC parent id.
				// For example "Part%bk%12" opens book "bk" at TOC node 12.
				M = Pattern.compile("(.+?)%(.+?)%(.+)").matcher(Text);
				if(M.find()) {
					Info.Text = M.group(1);
					Info.setKey(M.group(2));
					Info.setVal(M.group(3));
					Info.Action = MenuAction.DINDEX;
					
					Info.IconResID = R.drawable.read;
					
					DIndexIdx = ItemIdx;
				}
				else {
					int Idx;
					// Needs two '#' characters: text#page#icon. With only one '#', just the text
					// is set and no HTML action or icon is assigned here.
					Idx = Text.indexOf('#');
					if(Idx != -1) { //Has html icon link
						Info.Text = Text.substring(0,Idx);
						Text = Text.substring(Idx+1);
						
						Idx = Text.indexOf('#');
						if(Idx != -1) {
							Info.HtmlName = Text.substring(0, Idx);
							Info.IconResID = Res.getIdentifier(Text.substring(Idx+1), "drawable", context.getPackageName());
							Info.Action = MenuAction.HTML; 
						}
					}
					else {
						// Plain text is compared with each localized string in turn. The checks
						// are independent, so a later match wins, and text matching none of them
						// stays INDEX with the read icon.
						Info.Text = Text;
						
						Info.IconResID = R.drawable.read; //default
						Info.Action = MenuAction.INDEX;
						if(Text.equals(Res.getString(R.string.read))) {
							Info.IconResID = R.drawable.read;
							Info.Action = MenuAction.READ; 
						}
						if(Text.equals(Res.getString(R.string.index))) {
							Info.IconResID = R.drawable.index;
							Info.Action = MenuAction.INDEX; 
						}
						if(Text.equals(Res.getString(R.string.Search))) {
							Info.IconResID = R.drawable.search;
							Info.Action = MenuAction.SEARCH; 
						}
						if(Text.equals(Res.getString(R.string.menu_settings))) {
							Info.IconResID = R.drawable.settings;
							Info.Action = MenuAction.SETTINGS; 
						}
						if(Text.equals(Res.getString(R.string.lecs))) {
							Info.IconResID = R.drawable.lec;
							Info.Action = MenuAction.LECS; 
						}
						if(Text.equals(Res.getString(R.string.bio))) {
							Info.IconResID = R.drawable.info;
							Info.Action = MenuAction.HTML; 
							Info.HtmlName = "Bio";
						}
						if(Text.equals(Res.getString(R.string.help))) {
							Info.IconResID = R.drawable.help;
							Info.Action = MenuAction.HTML; 
							Info.HtmlName = "help";
						}
						if(Text.equals(Res.getString(R.string.about))) {
							Info.IconResID = R.drawable.info;
							Info.Action = MenuAction.ABOUT; 
						}
						if(Text.equals(Res.getString(R.string.tools))) { 
							Info.IconResID = R.drawable.tools;
							Info.Action = MenuAction.TOOLS; 
						}
						if(Text.equals(Res.getString(R.string.exit))) {
							Info.IconResID = R.drawable.exit;
							Info.Action = MenuAction.EXIT;
						}
					}
				}
			}
			
			// Both lists are appended together, so MainItems.get(i) always describes the row
			// showing TextItems.get(i).
			MainItems.add(Info);
			
			TextItems.add(Info.Text);
			
			ItemIdx++;
		}
		
		return MainItems;
	}
	
	//Get OnItemClickListener
	public AdapterView.OnItemClickListener GetItemClick(final MyActivity context) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The row position indexes MainItems directly, which relies on the adapter being
				// built over the same TextItems order.
				MenuItemInfo CurMenuItemInfo = MainItems.get(position);
				
				MenuAction TheAction = CurMenuItemInfo.Action;
				
				// NoBooks picks between the single-book and the multi-book paths for INDEX and
				// SEARCH.
				int NoBooks = App.NoBooks;
				
				if(TheAction == MenuAction.TOOLS) {
					Intent intent = new Intent(context, ReadActivity.class);
					context.startActivity(intent);
				}
				else if(TheAction == MenuAction.INDEX) { //INDEX
					// With exactly one book, the book list is skipped: the app goes straight to
					// media selection or to that book's table of contents.
					if(NoBooks == 1) {
						BookInfoClass CurBook = App.GetBookList(context).get(0);
						if(CurBook.NeedMediaSelect(context)) {
							Intent intent = new Intent(context, MediaSelectActivity.class);
							intent.putExtra("BookInfo", CurBook);
							context.startActivityForResult(intent, ActivityResult.FROM_MEDIA_SELECT.value());
						}
						else { //Toc
							Intent intent = new Intent(context, BookIndexActivity.class);
							intent.putExtra("BookInfo", CurBook);
							// Later checks override earlier ones, giving the priority APP > VIDEO
							// > AUDIO > TEXT. For example, a book with text and audio opens its
							// TOC as AUDIO.
							MediaTypes TocMediaType = MediaTypes.TEXT;
							if(CurBook.Media.HasText){TocMediaType = MediaTypes.TEXT;}
							if(CurBook.Media.HasAudio){TocMediaType = MediaTypes.AUDIO;}
							if(CurBook.Media.HasVideo){TocMediaType = MediaTypes.VIDEO;}
							if(CurBook.Media.HasApp){TocMediaType = MediaTypes.APP;}
							intent.putExtra("TocMediaType", TocMediaType);
							
							context.startActivityForResult(intent, ActivityResult.FROM_BOOK_INDEX.value());
						}
					}
					else { //All Mains
						Intent intent = new Intent(context, MainIndexActivity.class);
						intent.putExtra("ListType", R.string.toc_all_page);
						context.startActivityForResult(intent, ActivityResult.FROM_MAIN_INDEX.value());
					}
				}
				else {
					// An item has exactly one action, so these separate ifs and the else-if chain
					// below start at most one screen.
					if(TheAction == MenuAction.READ) {
						Intent intent = new Intent(context, ReadActivity.class);
						context.startActivity(intent);
					}
					
					//SETTINGS
					if(TheAction == MenuAction.SETTINGS) {
						Intent intent = new Intent(context, SettingsActivity.class);
						context.startActivityForResult(intent, ActivityResult.FROM_SETTINGS.value());
					}
					
					//SEARCH
					if(TheAction == MenuAction.SEARCH) {
						if(NoBooks == 1) {
							context.onSearchRequested();
						}
						else { 
							Intent intent = new Intent(context, SearchBookIndexActivity.class);
							context.startActivity(intent);
						}
					}
					
					//HTML
					if(TheAction == MenuAction.HTML) {
						Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
						// The page name gets ".htm" appended; the "Bio" entry, for example, loads
						// "Bio.htm".
						ContentIntent.putExtra("Url", CurMenuItemInfo.HtmlName+".htm");
						ContentIntent.putExtra("Title", CurMenuItemInfo.Text);
						
						context.startActivity(ContentIntent);
					}
					
					//HELP
					if(TheAction == MenuAction.HELP) { 
						Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
						ContentIntent.putExtra("Url", "help.htm");
						ContentIntent.putExtra("Title", context.getResources().getString(R.string.help));
						
						context.startActivity(ContentIntent);
					}
					
					//ABOUT
					if(TheAction == MenuAction.ABOUT) {
						// The submenu is shown only when the ShowAboutSubMenu string resource is
						// exactly "1".
						if(context.getResources().getString(R.string.ShowAboutSubMenu).equals("1")) { //Show About Submenu
							Intent ContentIntent = new Intent(context, MainPageActivity.class);
							ContentIntent.putExtra("MenuTitleID", R.string.about_title);
							ContentIntent.putExtra("ItemsID", R.array.AboutPageItems);
							context.startActivity(ContentIntent);
						}
						else { //Only Show About Page
							Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
							ContentIntent.putExtra("Url", "about.htm");
							ContentIntent.putExtra("Title", context.getResources().getString(R.string.about));
							context.startActivity(ContentIntent);
						}
					}
					else if(TheAction == MenuAction.BOOK) {
						// Linear search by key that stops at the first match. If no invisible book
						// has the key, the tap does nothing.
						for(BookInfoClass BookInfo : App.InvisibleBookList) {
							if(BookInfo.BookKey.equals(CurMenuItemInfo.getKey())) {
								if(BookInfo.NeedMediaSelect(context)) {
									Intent intent = new Intent(context, MediaSelectActivity.class);
									intent.putExtra("BookInfo", BookInfo);
									context.startActivity(intent);
								}
								else { //Toc
									Intent intent = new Intent(context, BookIndexActivity.class);
									intent.putExtra("BookInfo", BookInfo);
									MediaTypes TocMediaType = MediaTypes.TEXT;
									if(BookInfo.Media.HasText){TocMediaType = MediaTypes.TEXT;}
									if(BookInfo.Media.HasAudio){TocMediaType = MediaTypes.AUDIO;}
									if(BookInfo.Media.HasVideo){TocMediaType = MediaTypes.VIDEO;}
									if(BookInfo.Media.HasApp){TocMediaType = MediaTypes.APP;}
									intent.putExtra("TocMediaType", TocMediaType);
									context.startActivity(intent);
								}
								
								break;
							}
						}
					}
					else if(TheAction == MenuAction.DINDEX) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						BookInfoClass BookInfo = App.FromBookKey(context, CurMenuItemInfo.getKey());
						// parseInt throws NumberFormatException if the value after the second '%'
						// is not an integer.
						int TocID = Integer.parseInt(CurMenuItemInfo.getVal());
						intent.putExtra("BookInfo", BookInfo);
						intent.putExtra("TocParID", TocID);
						intent.putExtra("TocMediaType", MediaTypes.TEXT);
						context.startActivity(intent);
					}
					else if(TheAction == MenuAction.APP) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("BookInfo", App.FromBookKey(context, "app"));
						intent.putExtra("TocMediaType", MediaTypes.APP);
						context.startActivityForResult(intent, ActivityResult.FROM_APPLIST.value());
					}
					else if(TheAction == MenuAction.LECS) { //Lecs
						BookInfoClass BookInfo = App.FromBookKey(context, "lec");
						
						// When the book has downloads but none are counted yet, the
						// downloaded-audio index is rebuilt before the submenu opens. An encoding
						// failure is only logged.
						if(BookInfo.HasDownloads(context)) {
							if(BookInfo.GetDownloadCount(context) == 0) {
								try {
									BookInfo.UpdateDownloadedMediaIndex(context, MediaTypes.AUDIO);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
						
						//Lec Menu
						Intent ContentIntent = new Intent(context, MainPageActivity.class);
						ContentIntent.putExtra("MenuTitleID", R.string.lecs);
						ContentIntent.putExtra("ItemsID", R.array.LecItems);
						// The lecture book is passed on so that items in the LecItems submenu,
						// such as the downloaded-media list, can read it from this intent.
						ContentIntent.putExtra("BookInfo", BookInfo);
						context.startActivity(ContentIntent);
						
						
					}
					else if(TheAction == MenuAction.LECSUB) { //Select Lec (by subject)
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("TocMediaType", MediaTypes.AUDIO);
						intent.putExtra("BookInfo", App.FromBookKey(context, "lec")); 
						context.startActivity(intent);
					}
					else if(TheAction == MenuAction.LECALPHA) { //Select Lec (by Alpha)
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("TocMediaType", MediaTypes.AUDIO);
						intent.putExtra("BookInfo", App.FromBookKey(context, "leca")); 
						context.startActivity(intent);
					}
					else if(TheAction == MenuAction.MEDIADOWNLOADEDLIST) { //Downloaded media list
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("TocMediaType", MediaTypes.AUDIO);
						// Reads BookInfo from the intent that started the current screen, so this
						// item only works where such an extra exists, as in the LECS submenu. The
						// object is flagged as a downloaded list before it is forwarded, and
						// Unreads is passed through, defaulting to 0.
						BookInfoClass BookInfo = (BookInfoClass) context.getIntent().getSerializableExtra("BookInfo");
						BookInfo.IsDownloadedList = true;
						intent.putExtra("BookInfo", BookInfo);
						intent.putExtra("Unreads", context.getIntent().getIntExtra("Unreads", 0));
						context.startActivityForResult(intent, ActivityResult.FROM_MEDIADOWNLOADEDLIST.value());
					}
					
					//EXIT
					if(TheAction == MenuAction.EXIT) {
						// Only the hosting activity finishes; any activities beneath it stay on
						// the back stack.
						context.finish();
					}
					
				}
			}
		};
	}
	
	//Get Adapter and Items
	public ArrayAdapter<String> GetAdapter(Context context) {
		
		// The adapter is backed by TextItems and writes each string into the item_title view of
		// list_view_item.
		ArrayAdapter<String> Adapter = 
			new ArrayAdapter<String>(context, R.layout.list_view_item, R.id.item_title, TextItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView sets the title text. An icon is then attached on the right side of
				// the title; setBounds is needed because setCompoundDrawables does not size the
				// drawable itself.
				View v = super.getView(position, convertView, parent);
				MenuItemInfo CurMenuItemInfo = MainItems.get(position);
				MenuAction CurAction = CurMenuItemInfo.Action;
				if(CurMenuItemInfo.IconResID != 0) {
					Drawable DR = context.getResources().getDrawable(CurMenuItemInfo.IconResID);
					DR.setBounds(0, 0, 128, 128);
					TextView Title = (TextView) v.findViewById(R.id.item_title);
					Title.setCompoundDrawables(null, null, DR, null);
					
					// INDEX and READ rows show the app-wide unread count, but only when it is
					// positive.
					if((CurAction == MenuAction.INDEX) || (CurAction == MenuAction.READ)) {
						if(App.AllUnreads > 0) {
							Title.setText(App.GetUnreadSpan(Title.getText(), App.AllUnreads));
						}
					}
					
					if(CurAction == MenuAction.APP) {
						// The cast requires APP and DINDEX rows to be shown by an adapter created
						// with a MainPageActivity context; any other context throws
						// ClassCastException.
						if(((MainPageActivity) context).ApplistBookInfo != null) {
							int appUnreads = ((MainPageActivity) context).ApplistBookInfo.Unreads.GetUnreadVal(MediaTypes.APP);
							Title.setText(App.GetUnreadSpan(Title.getText(), appUnreads));
						}
					}
					
					if(CurAction == MenuAction.DINDEX) {
						if(((MainPageActivity) context).DIndexTocID != null) { 
							int dIndexUnreads = ((MainPageActivity) context).DIndexTocID.Unreads.GetUnreadVal(MediaTypes.TEXT);
							Title.setText(App.GetUnreadSpan(Title.getText(), dIndexUnreads));
						}
					}
				}
				else // a recycled row keeps no icon of another item
					((TextView) v.findViewById(R.id.item_title)).setCompoundDrawables(null, null, null, null);
				
				return v;
			}
		};
		
		return Adapter;
	}
}

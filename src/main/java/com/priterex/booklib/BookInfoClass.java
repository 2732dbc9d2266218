/*
 * Describes one book of the library and the table of contents shown for it, backed by the database
 * helper, shared preferences and media folders on external storage. An instance comes from a
 * database row, a pb:Book XML tag or a partial copy; its book key decides whether it is a numbered
 * main book or one of the special app, lecture or seir lists. FillTocIDs loads the visible entries
 * for one parent and media type into TocIDs and remembers that type for UpdateAllTocUnreads.
 * FillPageNos must run before GetPageIdx, because it supplies PageNos.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookInfoClass implements Serializable{

	private static final long serialVersionUID = 1L;
	public Date Date;
	public String MarkTitle="";
	public String BookKey="";
	public String NextKey="";
	public String Title="";
	public int BookID=-1;
	public int BookPageNo=0;
	int BookScrollPos=0;
	public boolean InMainBookList = true;
	boolean IsAppList = false;
	boolean IsLecture = false;
	boolean IsSeir = false;
	boolean IsDownloadedList = false;
 	boolean AllFolder = true;
	MediaTypes tocMediaType;// Type Of Toc Media for updating Unreads


	public ArrayList<TocIDClass> TocIDs = new ArrayList<TocIDClass>();
	public int[] PageNos = null;
	public MediaInfo Media;
	public Unreads Unreads;
	public int PageIDIdx;

	public BookInfoClass(Activity context, Cursor c){
		this.Title = c.getString(c.getColumnIndex("Title"));
		this.BookID = c.getInt(c.getColumnIndex("ID"));
		this.BookKey = c.getString(c.getColumnIndex("BookKey"));
		// A numeric key such as "12" marks a main-list book; any other key, e.g. "lec", throws in
		// parseInt and is then matched against the special list keys below.
		try{
			Integer.parseInt(this.BookKey);
			this.InMainBookList = true;
		}
		catch (NumberFormatException ex){
			this.InMainBookList = false;
		}
		
		if (!this.InMainBookList)
			if (this.BookKey.equals("app")) this.IsAppList = true;
			else 
			if (this.BookKey.equals("lec") || this.BookKey.equals("leca")) this.IsLecture = true;
			else
			if (this.BookKey.equals("seir")) this.IsSeir = true;
		this.Media = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
		this.Date = TocIDClass.GetDate(c.getString(c.getColumnIndex("Date")));
		//the following condition will check that unreads was read ever since, or not
		if (c.getString(c.getColumnIndex("Unreads"))!=null)
			this.Unreads = new Unreads(c.getString(c.getColumnIndex("Unreads")).getBytes());
		else
			this.Unreads = new Unreads();
	}
	/**
	 * Partial copy: Media, Date and Unreads refer to the same objects as the source, and
	 * MarkTitle, NextKey and BookScrollPos stay at their defaults. TocIDs and PageNos are null, so
	 * a list must be assigned before any method iterates them.
	 */
	public BookInfoClass(BookInfoClass BookInfo){
		this.BookID = BookInfo.BookID;
		this.Title = BookInfo.Title;
		this.BookKey = BookInfo.BookKey;
		this.InMainBookList = BookInfo.InMainBookList;
		this.IsAppList = BookInfo.IsAppList;
		this.IsLecture = BookInfo.IsLecture;
		this.IsSeir = BookInfo.IsSeir;
		this.Media = BookInfo.Media;
		this.Date = BookInfo.Date;
		this.Unreads = BookInfo.Unreads;
		this.BookPageNo = BookInfo.BookPageNo;
		TocIDs=null;
		PageNos = null;
	}
	public BookInfoClass(String BookTagStr) throws XmlPullParserException, IOException{
		XmlPullParser parser = PageContentClass.GetParser(BookTagStr);
		// Fields keep their initial values when the tag is not pb:Book; unlike the cursor
		// constructor, this one reads NextKey and starts with a fresh Unreads(0).
		if (parser.getName().equals("pb:Book")) {
			this.Title = parser.getAttributeValue("", "Title");
			this.BookID = Integer.parseInt(parser.getAttributeValue("", "ID"));
			this.BookKey = parser.getAttributeValue("", "BookKey");
			try{
				Integer.parseInt(this.BookKey);
				this.InMainBookList = true;
			}
			catch (NumberFormatException ex){
				this.InMainBookList = false;
			}
			if (!this.InMainBookList)
				if (this.BookKey.equals("app")) this.IsAppList = true;
				else 
				if (this.BookKey.equals("lec") || this.BookKey.equals("leca")) this.IsLecture = true;
				else
				if (this.BookKey.equals("seir")) this.IsSeir = true;
			this.NextKey = parser.getAttributeValue("", "Next");
			this.Media = new MediaInfo(Integer.parseInt(parser.getAttributeValue("", "Media")));
			this.Date = TocIDClass.GetDate(parser.getAttributeValue("", "Date"));
			this.Unreads = new Unreads(0);
		}
	}
	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		if (TocIDs!=null) TocIDs.clear();
	}
	@Override
	public String toString(){
		return Title;
	}
	public void UpdateUnread(MyActivity context){
		MyDBHelper db = new MyDBHelper(context);
		db.UpdateBookUnread(BookID,Unreads.Str());
		db.close();
	}
	
	String GetPageTree(MyActivity context, int PageNo, int ParID){
		MyDBHelper db = new MyDBHelper(context);
		String Tree = db.GetPageTree(BookID, PageNo, ParID);
		db.close();
		// With more than one book the book title is prefixed, e.g. title "A" and tree "x/y" give
		// "A/x/y".
		if (context.getApp().NoBooks>1) Tree = this.Title+"/"+Tree;
		return Tree;
	}
	PageContentClass GetPageContent(MyActivity context, int PageNo) throws XmlPullParserException, IOException{
		PageContentClass pC;
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetPageContent(BookID, PageNo);
		c.moveToFirst();
		if (c.getCount()==0) {
			c.close();
			db.close();
			return null;
		} else{
			int ParID = c.getInt(c.getColumnIndex("ParID"));
			String PageStr = db.GetBlob(c,"Text");
			String PageTitle = db.GetBlob(c,"Title");
			c.close();

			// An empty page title falls back to the nearest earlier title from the database, which
			// is why db is closed only after this lookup.
			if (PageTitle.equals("")){
				PageTitle = db.GetPrevPageTitle(BookID, PageNo);
			}
			
			db.close();

			pC = new PageContentClass(context, PageTitle, PageStr, PageNo);
			pC.ParID = ParID;
		}
		return pC;
	}
	public String GetPageTitle(MyActivity context, int PageNo) throws UnsupportedEncodingException{
		String PageTitle;
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetPageTitle(BookID, PageNo);
		c.moveToFirst();
		if (c.getCount()==0) {
			c.close();
			db.close();
			return null;
		} else{
			PageTitle = db.GetBlob(c,"Title");
			c.close();
			if (PageTitle.equals("")){
				PageTitle = db.GetPrevPageTitle(BookID, PageNo);
			}
			db.close();
		}
		return PageTitle;
	}
	
	/**
	 * With PageKey the page number becomes part of the key, so each page gets its own entry, e.g.
	 * Prefix "Mark", BookKey "12" and page 34 give MarkBookInfo#12@34 and MarkPagePos#12@34.
	 * Without PageKey the key is the book key alone and PageNo#12 holds the page. An empty Title
	 * leaves any stored title unchanged.
	 */
	public void SetSharedBookList(MyActivity context, String Prefix, String Title, boolean PageKey){
    	SharedPreferences preferences = context.getSharedPreferences(context.getApp().getAppKey(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
		String Key = this.BookKey;
    	if (PageKey)
    		Key += "@"+this.BookPageNo;
    	else
    		editor.putInt(Prefix+"PageNo#"+Key, this.BookPageNo);
		editor.putString(Prefix+"BookInfo#"+Key, BookKey);
		if (!Title.equals(""))
			editor.putString(Prefix+"Title#"+Key, Title);
		editor.putInt(Prefix+"PagePos#"+Key, this.BookScrollPos);
		editor.commit();
	}	
	
	/**
	 * Reads back the form written without PageKey; absent keys yield page 0 and scroll position 0.
	 */
	void UpdateSharedBookInfo(SharedPreferences preferences, String Prefix){
		this.BookPageNo = preferences.getInt(Prefix+"PageNo#"+this.BookKey, 0);
		this.BookScrollPos = preferences.getInt(Prefix+"PagePos#"+this.BookKey, 0);
	}

	public ArrayList<BookInfoClass> GetCurSeirBookList(MyActivity context){
		ArrayList<BookInfoClass> SeirList = new ArrayList<BookInfoClass>();
		for (TocIDClass TocID:this.TocIDs){
			// Each page entry's number is used as a book key; folder entries, which have PageNo
			// -1, are skipped.
			if (TocID.PageNo!=-1)
				SeirList.add(context.getApp().FromBookKey(context, TocID.PageNo+""));
		}
		return SeirList;
	}
	/**
	 * Recursively sums sizes down the tree and writes each child's total into its Size; a null
	 * TocItem stands for the root, matched by ParID -1. A childless item keeps its own Size, e.g.
	 * a folder holding pages of size 3 and 4 becomes 7.
	 */
	float GetFolderSize(ArrayList<TocIDClass> TocList, TocIDClass TocItem){
    	float AllSize = 0;
    	boolean HasChild = false;
    	int ParID;
    	if (TocItem==null) ParID=-1; else ParID=TocItem.ID;
    	for (TocIDClass TI:TocList)
    		if (TI.ParID == ParID){
    			TI.Size = this.GetFolderSize(TocList, TI);
    			AllSize += TI.Size;
    			HasChild = true;
    		}
    	if (!HasChild){
    		AllSize = TocItem.Size;
    	}
    	return AllSize;
	}

	public boolean NeedMediaSelect(MyActivity context){
		return Media.HasMoreThanOneMedia() || HasDownloads(context);
	}
	boolean HasDownloads(MyActivity context){
    	String TocDownloadedAudioPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getApp().getAppKey()+"/audio/"+BookKey+"/";
    	File BookAudioFolder = new File(TocDownloadedAudioPath);
		// True only when the book's audio folder exists and holds at least one entry.
		return BookAudioFolder.exists() && BookAudioFolder.listFiles().length>0;
	}
	public int GetDownloadCount(MyActivity context){
		MyDBHelper db = new MyDBHelper(context);
		int Cnt = db.GetDownloadCount(this.BookID);
		db.close();
		return Cnt;
	}
	void UpdateDownloadedMediaIndex(MyActivity context, MediaTypes TocMediaType) throws UnsupportedEncodingException{
		String AppKey = context.getApp().getAppKey();
		String LocalBookFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+AppKey;
		File[] TheList;
		try{
			// Only audio and video have a download folder; any other media type leaves the index
			// untouched, as does a missing or empty folder.
			if (TocMediaType==MediaTypes.AUDIO)
				LocalBookFolderPath += "/audio/"+this.BookKey+"/";
			else 
				if (TocMediaType==MediaTypes.VIDEO)
					LocalBookFolderPath += "/video/"+this.BookKey+"/";
				else
					return;
			TheList = (new File(LocalBookFolderPath)).listFiles();
			if (TheList==null) return;
			if (TheList.length==0) return;
		}catch (Exception e){
			return;
		}
	    ArrayList<Integer> PageNoList = new ArrayList<Integer>();
	    for (File Thefile : TheList ){
	    	String TheName = Thefile.getName();
	    	try {
	    		// Downloaded files are named by page number before the first dot, e.g. "15.mp3"
	    		// gives 15; a name with no dot or a non-numeric prefix throws and is skipped.
	    		PageNoList.add(Integer.parseInt(TheName.substring(0,TheName.indexOf('.'))));
	    	}
	    	catch(Exception e){
	    		//this file is not according to needed format
	    	}
	     }

		MyDBHelper db = new MyDBHelper(context);
	     Cursor c = db.GetAllTocContent(this.BookID);
	     ArrayList<TocIDClass> TheTocIDs = new ArrayList<TocIDClass>();

	     while (c.moveToNext()){
	    	 TocIDClass TocID = new TocIDClass(db,c,this.BookID);
	    	 // Keeps pages that have a downloaded file plus every folder, with folder sizes zeroed
	    	 // so that GetFolderSize totals only the kept pages and empty folders end at 0.
	    	 if ((TocID.PageNo!=-1 && PageNoList.indexOf(TocID.PageNo)!=-1) || TocID.PageNo==-1){
	    		 if (TocID.PageNo==-1) TocID.Size =0;
	    		 TheTocIDs.add(TocID);
	    	 }
	     }
	     c.close();

	     GetFolderSize(TheTocIDs,null);

	     ArrayList<TocIDClass> TheFinalTocIDs = new ArrayList<TocIDClass>();

	     for (TocIDClass TI:TheTocIDs){
	    	 if (TI.Size!=0)//Non Empty FLD(Folder)
	    		 TheFinalTocIDs.add(TI);
	     }

	     db.UpdateDownList(this.BookID, TheFinalTocIDs);
	     db.close();
	}
	
	TocIDClass GetTocByID(MyActivity context, int TocID){
		TocIDClass tidc;
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetTocContentByID(BookID, TocID);
		c.moveToFirst();
		// Returns null when the row is missing or when its text cannot be decoded.
		if (c.getCount()==0) {
			c.close();
			db.close();
			return null;
		} else{
			try {
				tidc = new TocIDClass(db,c,BookID);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			c.close();
			db.close();
		}
		return tidc;
	}
	ArrayList<TocIDClass> FillTocIDs(MyActivity context, int ParID, MediaTypes TocMediaType) throws UnsupportedEncodingException{
    	// A TocDirection resource value of "0" means ascending order, and the app list is always
    	// ascending; the downloaded list queries only downloaded entries.
    	boolean Ascending = context.getResources().getString(R.string.TocDirection).equals("0");
		if (this.IsAppList) Ascending = true;
		// TocIDs is cleared on every call, so the single-folder recursion below replaces the list
		// with that folder's children, e.g. a sole folder with ID 9 reloads with ParID 9.
		TocIDs.clear();
		tocMediaType = TocMediaType;// to determine type of new media to update Unreads
    	AllFolder = true;
    	Cursor c;
    	MyDBHelper db = new MyDBHelper(context);
		if (this.IsDownloadedList) c = db.GetTocDownContent(BookID, ParID, Ascending);
		else c=db.GetTocContent(BookID, ParID, Ascending);
		GlobalApp App = context.getApp();
		while (c.moveToNext()){
			TocIDClass TocID = new TocIDClass(db,c, BookID);
			if (!App.IsTocInvisible(TocID.ID, this.BookKey))
				if (TocID.Title!=null)
				{
					// AllFolder turns false on any visible page entry, even one that CanAddToc
					// then rejects.
					if (TocID.PageNo!=-1) AllFolder = false;
					if (this.CanAddToc(TocMediaType, TocID)) TocIDs.add(TocID);
				}
		}
		c.close();
		db.close();
		// a single folder is opened directly
		if (TocIDs.size()==1 && TocIDs.get(0).PageNo==-1)
			return this.FillTocIDs(context, TocIDs.get(0).ID, TocMediaType);

		return TocIDs;
	}

	/**
	 * SEIR accepts every entry; each other type needs both the book and the entry to carry that
	 * media.
	 */
	boolean CanAddToc(MediaTypes TocMediaType, TocIDClass TocID){
		if ( (TocMediaType==MediaTypes.TEXT && this.Media.HasText && TocID.Media.HasText) ||
			 (TocMediaType==MediaTypes.AUDIO && this.Media.HasAudio && TocID.Media.HasAudio) ||
			 (TocMediaType==MediaTypes.VIDEO && this.Media.HasVideo && TocID.Media.HasVideo) ||
			 (TocMediaType==MediaTypes.APP && this.Media.HasApp && TocID.Media.HasApp) ||
			 (TocMediaType==MediaTypes.SEIR)
			 )
			 return true;
		else return false;
	}
	/**
	 * Linear search over PageNos; a page that is not listed maps to index 0.
	 */
	int GetPageIdx(int PageNo){
		int i;
		for(i=0;i<PageNos.length;i++)
			if (PageNos[i]==PageNo) return i;
		return 0;
	}
	public void FillPageNos(MyActivity context){
		PageNos = context.getApp().GetPageNos(this.BookID);
		this.PageIDIdx = this.GetPageIdx(this.BookPageNo);
	}

	/**
	 * Uses the media type remembered by the last FillTocIDs call and counts the page entries whose
	 * unread mark for that type was cleared.
	 */
	public int UpdateAllTocUnreads(MyActivity context, String appKey)
	{
		int nClear = 0;
		for (TocIDClass TocID : this.TocIDs)
			{
			if (TocID.PageNo!=-1 && TocID.Media.HasUnread(tocMediaType)){
				TocID.ClearUnread(context,tocMediaType);
				nClear++;
			}
		}
		return  (nClear);
	}

}

/*
 * Wraps a SQLite database shipped as an app asset, named after the lowercased app key, and serves
 * book, page and table-of-contents rows to the app. Titles and page text are stored
 * gzip-compressed through Compress and read back through GetBlob. An update runs inside
 * UpdateAppData's single transaction. UpdateBooksPages streams a gzipped remote page file,
 * FillData parses each page header, and DoUpdatePage and UpdatePage write the rows. UpdateBookInfo
 * then recomputes unreads, upserts bookinfo and downloads cover images for new books.
 * TotalUpdateBytes accumulates a rough byte estimate that UpdateProgress shows in pDlg on the UI
 * thread. The shared db field is opened lazily, and several methods close it and reset it to null.
 */
package com.priterex.booklib.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MediaInfo;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.R;
import com.priterex.booklib.TocIDClass;
import com.priterex.booklib.TocItem;
import com.priterex.booklib.Unreads;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyDBHelper extends SQLiteAssetHelper {

    /**
     * Shared connection, opened on demand. Null means the next call reopens it.
     */
    SQLiteDatabase db=null;
    /**
     * UpdateProgress writes to this dialog, so it and DlgMess must be set before any update runs.
     */
    public ProgressDialog pDlg;
    public String DlgMess;
    public MyDBHelper (MyActivity context) {
    	// The version is parsed from a string resource, so a non-numeric value throws at
    	// construction.
    	super(context, context.getApp().getAppKey().toLowerCase() + ".db", null, Integer.parseInt(context.getResources().getString(R.string.db_version)));
    	this.context=context;
    }

	@Override
	public synchronized void close() {
		// Also closes the lazily opened connection, not only the helper's own.
		if (db!=null) db.close();
		super.close();
	}

	/**
	 * Inflates a gzip column in 4096-byte chunks and decodes each chunk as windows-1256. Because
	 * that charset is single-byte, a chunk boundary never splits a character. A null column gives
	 * "". A read error returns whatever text was decoded before it.
	 */
	public String GetBlob(Cursor c, String Name) {
		byte[] t = c.getBlob(c.getColumnIndex(Name));
		if (t == null) return ""; 
		
		StringBuilder sb=new StringBuilder(); 
		final ByteArrayInputStream bais;
		try {
			bais = new ByteArrayInputStream(t);
			GZIPInputStream gzis = new GZIPInputStream(bais);
			
			int sChunk = 4096;
			byte[] buffer = new byte[sChunk];
            int length;
			while ((length = gzis.read(buffer, 0 , sChunk)) != -1) {
				sb.append(new String(buffer, 0, length, "windows-1256"));
			}
			
			gzis.close();
			bais.close();
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return sb.toString();
	}
	
	Activity context;
	public Cursor GetBookList(String AppKey) {
		if (db == null) db = getReadableDatabase();
		// The app key is lowercased because rows are inserted with lowercased keys.
		return db.rawQuery("select * from bookinfo where AppKey=? order by id",new String[]{AppKey.toLowerCase()});
	}
	
	public Cursor GetBookInfoByKey(String AppKey, String BookKey) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select * from bookinfo where AppKey=? and BookKey=?",new String[]{AppKey.toLowerCase(), String.valueOf(BookKey)});
	}
	
	public Cursor GetBookInfoByID(String AppKey, int BookID) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select * from bookinfo where AppKey=? and ID="+BookID,new String[]{AppKey.toLowerCase()});
	}

	public Cursor GetPageList(int BookID) {
		if (db == null) db = getReadableDatabase();
		// Rows with PageNo -1 are left out, so only numbered pages are listed.
		return db.rawQuery("select PageNo,Next from bookContent where BookID="+BookID+" and PageNo!=-1 order by PageNo",null);
	}
	
	public Cursor GetPageContent(int BookID, int PageNo) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select Title,Text,ParID from bookContent where BookID="+BookID+" and PageNo="+PageNo,null);
	}
	
	public Cursor GetPageTitle(int BookID, int PageNo) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select Title from BookContent where BookID="+BookID+" and PageNo="+PageNo,null);
	}
	
	/**
	 * Walks the ParID chain upward until -1 and puts each ancestor title in front, followed by
	 * "/". For example, ParID 5 points to row "A" with parent 2, and row 2 is "B" with parent -1,
	 * so the result is "B/A/".
	 */
	public String GetPageTree(int BookID, int PageNo, int ParID) {
		if (db == null) db = getReadableDatabase();
		Cursor c;
		StringBuilder sb=new StringBuilder();
		
		while(ParID!=-1) {
			 c = db.rawQuery("select Title,ParID from bookContent where BookID="+BookID+" and  ID="+ParID,null);
			 c.moveToFirst();
			 sb.insert(0, GetBlob(c, "Title")+"/");
			 ParID = c.getInt(c.getColumnIndex("ParID"));
			 c.close();
		}
		
		return sb.toString();
	}
	
	public String GetPrevPageTitle(int BookID, int PageNo) {
		if (db == null) db = getReadableDatabase();
		// Finds the nearest titled row at or before PageNo, by descending page number.
		Cursor c = db.rawQuery("select Title from bookContent where BookID="+BookID+" and PageNo<="+ PageNo +" and title is not null order by pageno desc limit 1",null);
		c.moveToFirst();
		String Title=GetBlob(c, "Title");
		c.close();
		return Title;
	}
	
	public Cursor GetAllTocContent(int BookID) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select id,title,parid,pageno,next,media,size,date,text from bookContent where BookID="+BookID+" order by bookid, id",null);
	}
	
	public Cursor GetTocContentByID(int BookID, int TocID) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select id,title,parid,pageno,next,media,size,date,text from bookContent where BookID="+BookID+" and ID="+TocID,null);
	}
	
	/**
	 * Ascending order is by id. Otherwise rows are ordered newest date first, with id as the
	 * tiebreaker.
	 */
	public Cursor GetTocContent(int BookID, int ParID, boolean ascending) {
		if (db == null) db = getReadableDatabase();
		return db.rawQuery("select id,title,parid,pageno,next,media,size,date,text from bookContent where BookID="+BookID+" and ParID="+ParID+" order by "+
		(ascending?"id":"date desc,id desc"),null);
	}
	
	public Cursor GetTocDownContent(int BookID, int ParID, boolean ascending) {
		if (db == null) db = getReadableDatabase();
		// Reads the same tree from the DownContent table, which has no text column.
		return db.rawQuery("select id,title,parid,pageno,next,media,size,date from DownContent where BookID="+BookID+" and ParID="+ParID+" order by "+
		(ascending?"id":"date desc,id desc"),null);
	}
	
	public int GetDownloadCount(int BookID) {
		if (db == null) db = getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from DownContent where bookid="+BookID,null);
		c.moveToFirst();
		int Cnt=c.getInt(0);
		c.close();
		// Closes and clears the shared connection, so the next call reopens it.
		db.close(); db=null;
		return Cnt;
	}
	
	public void UpdateDownList(int BookID, ArrayList<TocIDClass> TheTocIDs) {
		// An empty list returns early and keeps the existing DownContent rows.
		if (TheTocIDs.size()==0) return;
		if (db == null) db = getReadableDatabase();
		db.beginTransaction();
		
		// The book's rows are replaced as a whole inside one transaction. Titles are compressed
		// and each item's Unreads value goes into the Next column.
		db.execSQL("delete from DownContent where BookID="+BookID);
		for(TocIDClass TID:TheTocIDs)
			db.execSQL("insert into DownContent (BookID,ID,Title,ParID,PageNo,Next,Media,Size,Date) values(?,?,?,?,?,?,?,?,?)",
				new Object[]{BookID, TID.ID, Compress.compress(TID.Title), TID.ParID, TID.PageNo, TID.Unreads, TID.Media.packed(), TID.Size, TocIDClass.GetFormattedDate(TID.UDate)});
			
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close(); db=null;
	}
	
	public String GetAppDate(String AppKey) {
		if (db == null) db = getReadableDatabase();
		Cursor c = db.rawQuery("select [Date] from AppInfo where AppKey=?",new String[]{AppKey.toLowerCase()});
		c.moveToFirst();
		String Date=c.getString(0);
		// A null date is returned as "".
		if (Date==null) Date="";
		c.close();
		db.close(); db=null;
		return Date;
	}
	
	public String GetTocUnreadVal(int BookID, int TocID) {
		if (db == null) db = getReadableDatabase();
		// For this table the text column holds an unread value written by UpdateUnread. It is read
		// as a plain string, not inflated.
		Cursor c = db.rawQuery("select text from Bookcontent where bookid="+BookID+" and id="+TocID,null);
		c.moveToFirst();
		String Unread=c.getString(0);
		if (Unread==null) Unread="";
		c.close();
		db.close(); db=null;
		return Unread;
	}
	
	/**
	 * Runs the page update, the book info update and the date stamp in one transaction. Any
	 * exception ends the transaction without success, which rolls back every write and sets
	 * TotalUpdateBytes to -1. An empty Unreads is returned in that case.
	 */
	public Unreads UpdateAppData(String AppKey, ArrayList<BookInfoClass> remoteBIs, String remoteUrl) {
    	Unreads ApplistUnreads=new Unreads();
    	if (db==null) db=getReadableDatabase();
		try {
			db.beginTransaction();
			
			TotalUpdateBytes=0;
    		// Pages are written first so UpdateBookInfo can compute unreads from the new rows.
    		ArrayList<TocItem> textEditedPages= UpdateBooksPages(remoteUrl);
    		
    		ApplistUnreads = UpdateBookInfo(AppKey, remoteBIs, textEditedPages);
    		
			db.execSQL("update appinfo set [date]=? where AppKey=?", 
					new Object[]{TocIDClass.GetFormattedDate(new Date()), AppKey.toLowerCase()});
			
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {TotalUpdateBytes=-1; if (db.inTransaction()) db.endTransaction(); e.printStackTrace();}
		
		db.close(); db=null;
		
		return ApplistUnreads;
	}

	public int TotalUpdateBytes;
	/**
	 * Uses the connection already opened by UpdateAppData. Unreads are recomputed only for books
	 * whose page text changed. The book keyed "app" supplies the app-list result.
	 */
	private Unreads UpdateBookInfo(String AppKey, ArrayList<BookInfoClass> remoteBIs, ArrayList<TocItem> textEditedPages) {
		Unreads ApplistUnreads=new Unreads();
		for(BookInfoClass remoteBI:remoteBIs) {
			Unreads BookUnreads=new Unreads();
			
			ArrayList<TocItem> bookTextEditedPages = new ArrayList<TocItem>();
			// Keeps only the edited pages that belong to this remote book.
			for (TocItem ti:textEditedPages) if (ti.bookID==remoteBI.BookID) bookTextEditedPages.add(ti);
			
			if (bookTextEditedPages.size() > 0) {
				Cursor c=db.rawQuery("select id,parid,pageno,media,text from bookContent where BookID="+remoteBI.BookID+" order by parid,id",null);
	    		BookUnreads=new TocIDClass(-1).FillUnreads(db, c, remoteBI);
	    		if (remoteBI.BookKey.equals("app")) {
	    			ApplistUnreads=BookUnreads;
	    		}
			}
			
			if (remoteBI.Title!=null) 
				TotalUpdateBytes+=remoteBI.Title.length()+30;
    		int IsNewBook;
    		Cursor c=db.rawQuery("select id from bookinfo where AppKey=? and Bookkey=?",new String[]{AppKey.toLowerCase(), String.valueOf(remoteBI.BookKey)});
    		// IsNewBook is 1 when no bookinfo row exists for this app key and book key.
    		IsNewBook=(c.getCount()==0 ? 1 : 0 );
    		int BookID=-1;
    		if (IsNewBook==0) {
    			c.moveToFirst(); BookID=c.getInt(0);
    		}
    		c.close();
    		String sqlcommand;
    		Object[] params;
    		
    		if (IsNewBook==1) {
    			sqlcommand="insert into bookinfo (AppKey,ID,BookKey,Next,Title,Media,Date,Unreads) values(?,?,?,?,?,?,?,?)";
    			params=new Object[]{AppKey.toLowerCase(), remoteBI.BookID, remoteBI.BookKey, remoteBI.NextKey, remoteBI.Title, remoteBI.Media.packed(), TocIDClass.GetFormattedDate(remoteBI.Date), BookUnreads.Str()};
    		} else {
    			sqlcommand="update bookinfo set Next=?,Title=?,Media=?,Date=?,Unreads=? where ID="+BookID;
    			params=new Object[]{remoteBI.NextKey, remoteBI.Title, remoteBI.Media.packed(), TocIDClass.GetFormattedDate(remoteBI.Date), BookUnreads.Str()};
    		}
    		db.execSQL(sqlcommand,params);
    		UpdateProgress();
    		if (IsNewBook==1) {
    			// Covers go to the app key's img folder on external storage, saved as BookKey.jpg
    			// and bBookKey.jpg.
    			String localPath=android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +"/" + AppKey +"/img/";
    			String remoteUrl="https://www.booksite.example/android/link/?p=" + AppKey + "/data/"+remoteBI.BookKey+".jpg";
    			DownloadFile(remoteUrl,localPath,remoteBI.BookKey+".jpg");
    			
    			remoteUrl="https://www.booksite.example/android/link/?p=" + AppKey + "/data/b"+remoteBI.BookKey+".jpg";
    			DownloadFile(remoteUrl,localPath,"b"+remoteBI.BookKey+".jpg");
    		}
    	}
		return ApplistUnreads;
	}
	
	
	/**
	 * Holds one parsed page header plus the page text collected from the lines after it.
	 */
	public class ContentItem {
		public int ID;
		public int BookID;
		public String Title;
		public int ParID;
		public int PageNo;
		public int Next;
		/**
		 * Null text means the page had no body lines, so an update leaves the Text column
		 * untouched.
		 */
		public String Text=null;
		public int Media;
		public float Size;
		public boolean IsNew;
		public Date Date;
	}
	
	void UpdateProgress() {
		// The dialog is only touched on the UI thread. At 1024 bytes or more it shows whole
		// kilobytes by integer division, so 2560 bytes shows "KB 2".
		context.runOnUiThread(new Runnable() {
		     public void run() {
		    	 if (TotalUpdateBytes>=1024)
		    		 pDlg.setMessage(DlgMess.replace("...", " (KB "+TotalUpdateBytes/1024+")"));
		    	 else pDlg.setMessage(DlgMess.replace("...", " (B "+TotalUpdateBytes+")"));
		    }
		});
	}
	/**
	 * Needs the open connection from the update path. New items are inserted. Existing items
	 * update every column, and the Text column only when text was read.
	 */
	public void UpdatePage(ContentItem ci)
	{
		// Text adds its length plus 30 to the estimate. A title adds its length, and a missing
		// title adds 30.
		if (ci.Text!=null) TotalUpdateBytes+=ci.Text.length()+30;
		if (ci.Title!=null) TotalUpdateBytes+=ci.Title.length();
		else TotalUpdateBytes+=30;
		
		String sqlcommand;
		Object[] params;
		if (ci.IsNew) {
			sqlcommand="insert into bookcontent (ID,BookID,Title,ParID,PageNo,Next,Text,Media,Size,Date) values(?,?,?,?,?,?,?,?,?,?)";
			params=new Object[]{ci.ID, ci.BookID, Compress.compress(ci.Title), ci.ParID, ci.PageNo, ci.Next,
					Compress.compress(ci.Text), ci.Media, ci.Size, TocIDClass.GetFormattedDate(ci.Date)};
		} else {
			if (ci.Text!=null) {
    			sqlcommand="Update bookcontent set Title=?,ParID=?,Next=?,Text=?,Media=?,Size=?,Date=? where bookID="+ci.BookID+" and ID="+ci.ID;
    			params=new Object[]{Compress.compress(ci.Title),
    					ci.ParID, ci.Next,
    					Compress.compress(ci.Text), ci.Media, ci.Size, TocIDClass.GetFormattedDate(ci.Date)};
			} else {
				// Numbered pages without new text get their Date column cleared. Rows with PageNo
				// -1 keep the parsed date.
				if (ci.PageNo!=-1) ci.Date=null;
    			sqlcommand="update bookcontent set Title=?,ParID=?,Next=?,Media=?,Size=?,Date=? where bookID="+ci.BookID+" and ID="+ci.ID;
    			params=new Object[]{Compress.compress(ci.Title), ci.ParID, ci.Next, ci.Media, ci.Size, TocIDClass.GetFormattedDate(ci.Date)};
			}
		}
		
		db.execSQL(sqlcommand,params);
		UpdateProgress();
	}

	// Each "<pb:Page " line starts a new page; the lines after it are that page's text
	ArrayList<TocItem> UpdateBooksPages(String RemoteUrl) throws XmlPullParserException, IOException {
		ArrayList<TocItem> textEditedPages=new ArrayList<TocItem>();
		
		// The stream is gzip-inflated and decoded as windows-1256 text, one line at a time.
		InputStream IS = new URL(RemoteUrl).openStream();
    	GZIPInputStream gs = new GZIPInputStream(IS);
    	
		BufferedReader BR=new BufferedReader(new InputStreamReader(gs,"windows-1256"));
		String Line;
		
		ContentItem ci=null;
		StringBuilder sb = new StringBuilder();
   	
		try {
		while((Line=BR.readLine())!=null) {
			// Adds 2 per line for the line terminator that readLine strips.
			TotalUpdateBytes+=Line.length()+2;
			UpdateProgress();
			if (Line.startsWith("<pb:Page ")) {
				// A new header flushes the previous page before the buffer is reset.
				if (ci!=null) DoUpdatePage(sb, ci,textEditedPages);
				
				ci = new ContentItem();					
				sb.setLength(0);
				// Body lines before the first header are ignored, because ci is still null then.
				FillData(Line,ci);
				
			} else
			 if (ci!=null) sb.append(Line);
		}
		// The loop ends without a following header, so the last page is flushed here.
		if (ci!=null) DoUpdatePage(sb, ci,textEditedPages);
		} finally {
    	// The readers are closed even on a parse error, which then propagates to UpdateAppData and
    	// triggers the rollback.
    	BR.close();
    	gs.close();
    	IS.close();
		}
    	
    	return textEditedPages;
	}

	/**
	 * Joins the body lines with no separators, since readLine drops line ends.
	 */
	void DoUpdatePage(StringBuilder sb, ContentItem ci, ArrayList<TocItem> textEditedPages) {
		
		if (sb.length()>0) { 
			ci.Text = sb.toString();
			// Numbered pages with new text get Media doubled, so 3 becomes 6. Rows with PageNo -1
			// keep their value.
			if (ci.PageNo!=-1) ci.Media = ci.Media*2;
		}
		else ci.Text=null;
		
		UpdatePage(ci);
		
		// Only pages with text are returned, for the unread recomputation.
		if (ci.Text!=null) textEditedPages.add(new TocItem(ci.BookID, ci.ID, ci.ParID ,ci.PageNo, ci.Media));
	}

	private void FillData(String TagStr, ContentItem ci) throws XmlPullParserException, IOException {
		
    	XmlPullParser parser = Xml.newPullParser();
    	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    	// Every & is escaped, so the parser returns entity text literally and Html.fromHtml
    	// decodes it later. For example, &quot; in a title becomes a quote mark.
    	StringReader in = new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+TagStr.replaceAll("&", "&amp;"));
    	parser.setInput(in);

    	parser.nextTag();
    	// Only a pb:Page tag fills ci. Any other tag leaves its default fields.
    	if (parser.getName().equals("pb:Page")) {
    		   // A missing numeric attribute makes parseInt throw, which aborts the update and
    		   // rolls it back.
    		   ci.ID=Integer.parseInt(parser.getAttributeValue("","ID"));
    		   ci.BookID=Integer.parseInt(parser.getAttributeValue("","BookID"));
    		   ci.ParID=Integer.parseInt(parser.getAttributeValue("","ParID"));
    		   ci.PageNo=Integer.parseInt(parser.getAttributeValue("","PageNo"));
    		   ci.Next=Integer.parseInt(parser.getAttributeValue("","Next"));
    		   // For rows with PageNo -1, a Next of -1 is stored as 0.
    		   if (ci.Next==-1 && ci.PageNo==-1) ci.Next=0;
    		   // Only New="1" inserts a row. Any other value updates the existing row.
    		   ci.IsNew=parser.getAttributeValue("","New").equals("1");
    		   ci.Media=Integer.parseInt(parser.getAttributeValue("","Media"));
    		   ci.Size=Float.parseFloat(parser.getAttributeValue("","Size"));
    		   ci.Title=parser.getAttributeValue("","Title");
    		   ci.Title=android.text.Html.fromHtml(ci.Title).toString();
  		   
    		   ci.Date=TocIDClass.GetDate(parser.getAttributeValue("","Date"));
    	}
	}


	/**
	 * Opens its own connection and always closes it afterwards. A failed update is only printed.
	 */
	public void ClearUnread(int bookID, int id, MediaInfo media) {
		if (db==null) db=getReadableDatabase();
		try {
			db.execSQL("update bookContent set media=? where BookID=? and id=?",
					new Object[]{media.packed(), bookID, id});
		} catch (Exception e) {e.printStackTrace();}
		db.close(); db=null;
	}


	public void UpdateUnread(int bookID, int id, String val) {
		if (db==null) db=getReadableDatabase();
		try {
			// Stores the unread value uncompressed in the text column, where GetTocUnreadVal reads
			// it.
			db.execSQL("update bookContent set text=? where BookID=? and id=?",
					new Object[]{val, bookID, id});
		} catch (Exception e) {e.printStackTrace();}
		db.close(); db=null;
	}
	
	public void UpdateBookUnread(int bookID, String packed) {
		if (db==null) db=getReadableDatabase();
		try {
			db.execSQL("update bookinfo set unreads=? where id=?",
					new Object[]{packed, bookID});
		} catch (Exception e) {e.printStackTrace();}
		db.close(); db=null;
	}

	public void DownloadFile(String remoteUrl, String localPath, String FName) 
	{
		InputStream input=null;
		OutputStream output=null;
		try
		{
			URL url = new URL(remoteUrl);
			
			File TheDir=new File(localPath);
			// Missing directories are created before the file is opened.
			if (!TheDir.exists()) TheDir.mkdirs();
				
			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(localPath+FName);

			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				// Every block read adds to TotalUpdateBytes and refreshes the dialog.
				TotalUpdateBytes+=count;
				UpdateProgress();
			}

			output.flush();
			output.close();
			input.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A broken download leaves no truncated image behind.
			try { if (output!=null) output.close(); if (input!=null) input.close(); } catch (IOException e1) {}
			new File(localPath+FName).delete();
		}
	}
}

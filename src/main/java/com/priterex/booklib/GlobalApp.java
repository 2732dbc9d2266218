/*
 * Holds app-wide state for the book reader: the app key that names the SharedPreferences file and
 * is passed to database queries, the reader font and size choices, and the ordering of books and
 * pages. onCreate stores the AssetManager and calls Init, which loads the six typefaces once and
 * applies saved font settings through FillSavedSettings and Set. The Get*Name helpers then feed
 * those settings into the CSS that GetWebPageHead emits. Book and page lists are stored in the
 * database as chains linked by Next fields, and they are rebuilt here by walking back from the
 * entry whose Next is -1. Saved marks are preference entries keyed by a prefix plus BookInfo#,
 * Title#, PagePos# and PageNo#.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class GlobalApp extends Application	{
	/**
	 * Request kinds with fixed numeric ids; toString yields the id as digits, e.g. VERCODE prints
	 * "5", so a value can be concatenated straight into text.
	 */
	public enum UpdateRequestTypes
	{
		BOOKLIST (3),
		APPPAGES	(4),
		VERCODE	(5);
		
		Integer eid;
		UpdateRequestTypes(int id) { eid=id; }
		public int  getValue()    { return eid; }
		@Override
		public String toString(){ return eid.toString();}
	}
	
	/**
	 * Both stay zero until a book list is first built from the database.
	 */
	int NoBooks=0;
	int AllUnreads=0;
	boolean EnableBookUpdate=true;
	private String AppKey=null;
	long AppLastUpdateTime;
	/**
	 * Holds books found in the linked chain but not flagged for the main list; it is cleared and
	 * refilled on each GetBookList(Activity, Cursor) call.
	 */
	ArrayList<BookInfoClass> InvisibleBookList=new ArrayList<BookInfoClass>();
	ArrayList<TocData> InvisibleTocList=new ArrayList<TocData>();
	Typeface TrafficB,Traffic,MitraB,Mitra,ZarB,Zar;
	AssetManager Assets;
	Typeface DefTextFont;
	int		 DefTextSize;
	/**
	 * -1 means settings are not yet loaded; Init tests CurFontId for -1 to decide whether to load
	 * the typefaces.
	 */
	int CurFontId=-1,CurBoldId=-1,CurSizeId=-1;
	/**
	 * These are layout ids, not sizes; they are the fallbacks when a saved or passed id matches no
	 * known choice.
	 */
	final int DefFontId=R.id.mitra,DefBoldId=R.id.bold,DefSizeId=R.id.small;
		
	@Override
	public void onCreate() 
	{
		super.onCreate();
	     // Assets must be set before Init, since Init builds the typefaces from it.
	     Assets = getApplicationContext().getAssets(); 	    
	     Init();
	}

	public void Init()	{
		setAppKey(getResources().getString(R.string.app_key));
		EnableBookUpdate=getResources().getString(R.string.EnableBookUpdate).equals("1");
		// After the first run UpdateFonts has stored a real id in CurFontId, so later Init calls
		// skip reloading the font files but still refresh the app key and update time.
		if (CurFontId==-1)
		{
			MitraB = Typeface.createFromAsset(Assets,"BMitraBold.ttf");
		    Mitra = Typeface.createFromAsset(Assets,"BMitra.ttf");
		    ZarB = Typeface.createFromAsset(Assets,"BZarBd.ttf");
		    Zar = Typeface.createFromAsset(Assets,"BZar.ttf");
		    TrafficB = Typeface.createFromAsset(Assets,"BTRAFB.TTF");
		    Traffic = Typeface.createFromAsset(Assets,"BTraffic.ttf");
		    UpdateFonts();
		}
		AppLastUpdateTime=getAppLastUpdateTime(getApplicationContext());
	}
	
    /**
     * Re-applies the persisted font choices, so it must run again after the FontBold, FontFace or
     * FontSize preferences change.
     */
    void UpdateFonts()	{
    	FillSavedSettings();
    	Set(CurBoldId,CurFontId,CurSizeId);
    }
	
    /**
     * All preferences live in one private file named after the app key.
     */
    SharedPreferences GetSharedData()	{
    	return getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
    }
    
    String getSharedString(String Name,String Def){
    	SharedPreferences preferences = GetSharedData();
    	return preferences.getString(Name, Def);
    }
    
    Boolean getSharedBoolean(String Name,Boolean Def){
    	SharedPreferences preferences = GetSharedData();
    	return preferences.getBoolean(Name, Def);
    }
    
    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    void putSharedString(String Name,String Val){
    	SharedPreferences preferences = GetSharedData();
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString(Name, Val);
        editor.commit();        
    }
	
	void FillSavedSettings()
    {
    	SharedPreferences preferences = 
   	          getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);

    	// The stored values are view ids of the settings choices; a missing key falls back to the
    	// matching Def*Id constant.
    	CurBoldId	= preferences.getInt("FontBold", DefBoldId);
    	CurFontId  	= preferences.getInt("FontFace", DefFontId);
    	CurSizeId   = preferences.getInt("FontSize", DefSizeId);
    	
    }
    
    /**
     * Any BoldId other than R.id.regular counts as bold. An unknown FontId recurses once with the
     * defaults, and since DefFontId is R.id.mitra the second call returns a Mitra face.
     */
    Typeface GetFont(int BoldId,int FontId){
    	boolean IsBold=BoldId!=R.id.regular;
    	if(FontId==R.id.mitra)
			return IsBold?MitraB:Mitra;
		else if(FontId==R.id.zar)
			return IsBold?ZarB:Zar;
		else if(FontId==R.id.traffic)
			return IsBold?TrafficB:Traffic;
		else
			return GetFont(DefBoldId, DefFontId);
    }
    
    /**
     * Maps a size choice to pixels: small 19, medium 23, large 27. An unknown id resolves through
     * DefSizeId to 19.
     */
    int GetSize(int FontSizeId)
    {
    	if(FontSizeId==R.id.small)
    		return 19;
    	else if(FontSizeId==R.id.medium)
    		return 23;
    	else if(FontSizeId==R.id.large)
    		return 27;
    	else
    		return GetSize(DefSizeId);
    }
    
    /**
     * Keeps the ids and the resolved values in step: the name helpers read the Cur*Id fields,
     * while DefTextFont and DefTextSize hold the resolved typeface and size.
     */
    void Set(int BoldId,int FontId,int FontSizeId){
    	CurBoldId=BoldId;
		CurFontId=FontId;
		CurSizeId=FontSizeId;
		DefTextFont=GetFont(BoldId, FontId);
		DefTextSize=GetSize(FontSizeId);
    }
    
    String GetFontBoldName()
    {
    	return CurBoldId==R.id.bold?"bold":"normal";
    }

    /**
     * The names are used as CSS font-family values in GetWebPageHead; an unrecognised id gives
     * zar.
     */
    String GetFontName()
    {
    	if(CurFontId==R.id.mitra)
			return "mitra";
		else if(CurFontId==R.id.zar)
			return "zar";
		else if(CurFontId==R.id.traffic)
			return "traffic";
		else
			return "zar";
    }
    
    String GetSizeName()
    {
      	if(CurSizeId==R.id.small)
    		return "19px";
    	else if(CurSizeId==R.id.medium)
    		return "23px";
    	else if(CurSizeId==R.id.large)
    		return "27px";
    	else
    		return "19px";
    }
    
    /**
     * Line height grows with font size: 19px text gets 30px, 23px gets 35px and 27px gets 40px.
     */
    String GetLineHeight()
    {
    	if(CurSizeId==R.id.small)
    		return "30px";
    	else if(CurSizeId==R.id.medium)
    		return "35px";
    	else if(CurSizeId==R.id.large)
    		return "40px";
    	else
    		return "30px";
    }
    
    /**
     * With Num 0 the text is parsed as HTML unchanged; otherwise a green count is appended, e.g.
     * ("Notes", 4) renders Notes (4) with (4) in green. The text goes into the markup unescaped,
     * so any < or & in it is read as HTML.
     */
    Spanned GetUnreadSpan(CharSequence charSequence,int Num)
    {
    	if(Num==0)
    		return Html.fromHtml(charSequence.toString());
    	else
    		return Html.fromHtml(charSequence+" <font color=green>("+Num+")</font>");
    }

    Spanned GetUnreadSpan(CharSequence charSequence)
    {
    	return Html.fromHtml("<font color=green>"+charSequence+"</font>");
    }
    
    /**
     * Builds the opening markup for displayed pages from the current settings. With NightMode set
     * and medium size, the body style gets white-on-black colours, font-size 23px and line-height
     * 35px. It must be paired with GetWebPageFoot, which closes the content div, body and html
     * opened here.
     */
    String GetWebPageHead()
    {
      	SharedPreferences preferences = 
     	          getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
      	boolean IsNightMode=preferences.getBoolean("NightMode", false);
      	return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">" +
      		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1256\">" +
      		"<style>span,p,ul,b,strong,body{"+(IsNightMode?"color:white;background-color:black;":"")+
      		"direction:rtl;text-align:right;" +
      		"font-family:"+GetFontName()+";font-weight:"+GetFontBoldName()+
      		";line-height:"+GetLineHeight()+";font-size:"+GetSizeName()+"" +
      		";}</style></head><body dir=rtl><div class=\"content\">";
    }
    
    String GetWebPageFoot()
    {
    	return "</div></body></html>";
    }
    
	/**
	 * Returns true only when a network is active and connected and the download manager UI can
	 * also be resolved, so a device without that activity reports as offline.
	 */
	public static boolean isNetworkConnected(Context context){
		ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean isConnected = activeNetwork != null &&
	                          activeNetwork.isConnected();
	    
	    return (isConnected && isDownloadManagerAvailable(context));
	}

	/**
	 * Checks whether an explicit launcher intent for the system download list activity resolves;
	 * before Gingerbread, or on any exception, the answer is false.
	 */
	public static boolean isDownloadManagerAvailable(Context context) {
	    try {
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
	            Intent intent = new Intent(Intent.ACTION_MAIN);
	            intent.addCategory(Intent.CATEGORY_LAUNCHER);
	            intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 
	                    PackageManager.MATCH_DEFAULT_ONLY);
	            return list.size() > 0;
	        } else {
	            return false;
	        }
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * -1 signals that the package lookup failed.
	 */
	public static int getAppVerCode(Context context) {
    	int versionCode=-1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

	/**
	 * Above Froyo the package record supplies the time; on older systems the APK file's
	 * modification time is used instead. Returns 0 if the package is not found.
	 */
	public static long getAppFirstInstallTime(Context context) {
        long time=0;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            else {
            	ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            	String appFile = appInfo.sourceDir;
            	time = new File(appFile).lastModified();
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return time;
    }

	/**
	 * Same lookup as getAppFirstInstallTime but reading lastUpdateTime; on old systems both
	 * methods give the APK modification time.
	 */
	public static long getAppLastUpdateTime(Context context) {
        long time=0;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            else {
            	ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            	String appFile = appInfo.sourceDir;
            	time = new File(appFile).lastModified();
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return time;
    }

	public int[] GetPageNos(int BookID){
		// A book with no stored list, or with no pages, has none.
		String Stored=getSharedString("Pages"+BookID, "");
		// Values are stored comma-separated, as written by UpdatePageNos; a non-numeric part makes
		// Integer.parseInt throw.
		String[] pages=Stored.equals("")?new String[0]:Stored.split(",");
		int[] ip=new int[pages.length];
		int idx=0;
		for(String p:pages)
			ip[idx++]=Integer.parseInt(p);
		return ip;
	}
	
	/**
	 * Rebuilds a book's page order from its database rows, where each row names its page and the
	 * next page, and -1 ends the chain. Rows are prepended, so the lists hold the cursor order
	 * reversed; a row whose page equals its next is skipped.
	 */
	public void UpdatePageNos(MyActivity context,int bookID){
		ArrayList<Integer> ThePageNexts=new ArrayList<Integer>();
		ArrayList<Integer> ThePageNos=new ArrayList<Integer>();
		
        MyDBHelper dbh = new MyDBHelper(context);
        Cursor c = dbh.GetPageList(bookID);
        while (c.moveToNext()) {
        	int p=c.getInt(c.getColumnIndex("PageNo")),
        		n=c.getInt(c.getColumnIndex("Next"));
        	if(p!=n)
        	{
        		ThePageNos.add(0,p);
            	ThePageNexts.add(0,n);
        	}
		}
        c.close();
        dbh.close();
        
        int ListSize=ThePageNos.size();
        // Walks backward from the last page: each step finds the row whose Next is the page just
        // added. Example: rows (1,2),(2,3),(3,-1) give ThePageNos [3,2,1] and ThePageNexts
        // [-1,3,2]; the walk yields 3, then 2, then 1, and stops when no Next equals 1.
        int LastPageIdx = ThePageNexts.indexOf(-1);
		ArrayList<Integer> PageNos=new ArrayList<Integer>();
		int LastPageNo;
		// The size check stops a cycle in the Next links from looping forever.
		while(LastPageIdx!=-1){
			LastPageNo=ThePageNos.get(LastPageIdx);
			PageNos.add(LastPageNo);
        	if(PageNos.size()>ListSize)//Error in Database
        		break;
			LastPageIdx=ThePageNexts.indexOf(LastPageNo);
		}
		
		// A complete chain is saved as page numbers from last to first, e.g. "3,2,1", after
		// brackets and spaces are stripped from the list text. If some rows were never reached,
		// the reversed row order is saved instead.
		if(PageNos.size()==ListSize){
			putSharedString("Pages"+bookID, PageNos.toString().replaceAll("[\\[\\] ]", ""));
		}
		else
			putSharedString("Pages"+bookID, ThePageNos.toString().replaceAll("[\\[\\] ]", ""));
	}

	/**
	 * Deletes one saved mark. With PageKey the page number is part of the key (book 7, page 12
	 * gives suffix 7@12) and there is no PageNo# entry to remove; otherwise the key is the book
	 * key alone and its PageNo# entry is removed too.
	 */
	public void RemoveSharedBookList(Activity context,String BookKey, int PageNo, String Prefix,boolean PageKey) 
	{
		 SharedPreferences preferences = context.getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
     	SharedPreferences.Editor editor = preferences.edit();
     	String Key=BookKey;
     	if(PageKey)
     		Key+="@"+PageNo;
     	else
     		editor.remove(Prefix+"PageNo#"+Key);
    	editor.remove(Prefix+"BookInfo#"+Key);
    	editor.remove(Prefix+"Title#"+Key);
    	editor.remove(Prefix+"PagePos#"+Key);
    	editor.commit();
	}
	
	public ArrayList<BookInfoClass> GetBookList(String BookTags) throws XmlPullParserException, IOException 
	{
		ArrayList<BookInfoClass> BookList=new ArrayList<BookInfoClass>();
		
		// Each CRLF-separated record becomes one BookInfoClass; a trailing CRLF yields no empty
		// record, because split drops trailing empty strings.
		String[] Recs = BookTags.split("\r\n");
		 for (String Rec: Recs) 
			 BookList.add(new BookInfoClass(Rec));
		
		return BookList;
	}
	
	/**
	 * Reads this app's books from the database and returns them in chain order; the cursor and
	 * helper are closed here.
	 */
	public ArrayList<BookInfoClass> GetBookList(MyActivity context)
	{
        MyDBHelper db = new MyDBHelper(context);
		Cursor c=db.GetBookList(getAppKey());
		ArrayList<BookInfoClass> BL=GetBookList(context, c);
		c.close();
		db.close();
		return BL;
	}
	
	/**
	 * Returns null when no row matches the key.
	 */
	public BookInfoClass FromBookKey(MyActivity context,String BookKey)
	{
        MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetBookInfoByKey(getAppKey(), BookKey);
		BookInfoClass bic;
		c.moveToFirst();
		if(c.getCount()==0)
			bic=null;
		else
			bic=new BookInfoClass(context,c);
		c.close();
		db.close();
		
		return bic;
	}

	/**
	 * Orders books by their Next links. Keys and nexts are collected in cursor order, then the
	 * walk starts at the book whose Next is "-1"; each step finds the book pointing at the one
	 * just placed and prepends it, so the result runs first to last. Example: A→B and B→-1 visit B
	 * then A, giving [A, B]. Books off the chain are left out of both lists.
	 */
	public ArrayList<BookInfoClass> GetBookList(Activity context,Cursor c) 
	{
		ArrayList<BookInfoClass> BookList=new ArrayList<BookInfoClass>();
		InvisibleBookList.clear();
		ArrayList<String> TheBookKeys=new ArrayList<String>();
		ArrayList<String> TheBookNexts=new ArrayList<String>();
		BookInfoClass BookInfo;
		
		// BookList, TheBookKeys and TheBookNexts grow together, so one index refers to the same
		// row in all three.
		while (c.moveToNext()) {
			String k=c.getString(c.getColumnIndex("BookKey")),
					n=c.getString(c.getColumnIndex("Next"));
			    if(k.equals(n))
			    	continue;//Error in Database
			    
				TheBookKeys.add(k);
				TheBookNexts.add(n);
				BookInfo=new BookInfoClass(context,c);
				BookList.add(BookInfo);
		}
		
		int LastBookIdx=TheBookNexts.indexOf("-1");
		
		ArrayList<BookInfoClass> SortedBookList=new ArrayList<BookInfoClass>();
		// AllUnreads and NoBooks are recomputed here and count only books shown in the main list.
		AllUnreads=0;
		
		String LastBookKey;
		while(LastBookIdx!=-1)
		{
			LastBookKey=BookList.get(LastBookIdx).BookKey;
			if(BookList.get(LastBookIdx).InMainBookList)
			{
		    	SortedBookList.add(0,BookList.get(LastBookIdx));
		    	AllUnreads+=BookList.get(LastBookIdx).Unreads.All();
			}
			else
			{
				InvisibleBookList.add(0,BookList.get(LastBookIdx));
			}
			LastBookIdx=TheBookNexts.indexOf(LastBookKey);
		}
		NoBooks=SortedBookList.size();
		return SortedBookList;
	}
	
	public ArrayList<BookInfoClass> GetSharedBookList(MyActivity context,String Prefix,boolean PageKey) 
	{
		ArrayList<BookInfoClass> AddressList=new ArrayList<BookInfoClass>();
	    BookInfoClass BookInfo;
	    
	    SharedPreferences preferences = context.getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
	    if(preferences==null)
	    	AddressList=null;
	    else
	    {
	    	Map<String,?> keys = preferences.getAll();
	    	if(keys==null)
	    		AddressList=null;
	    	else
	    	{
	    		for(Map.Entry<String,?> entry : keys.entrySet()){
	    			String Key=entry.getKey();
	    			if(Key.indexOf(Prefix+"BookInfo#")==0)
	    			{
	    				// Any exception while reading an entry skips that entry only.
	    				try{
	    					String Val=entry.getValue().toString();
	    					if(Val.indexOf('#')==-1)//Just BookKey
	    						BookInfo=FromBookKey(context, Val);
	    					else{
		    					//<name>#<BookKey>[@<number>][v<version>]
		    					Pattern P=Pattern.compile("^([^#]+)#(-?\\d+)(@\\d+)?(v.+)?$");
		    					Matcher M=P.matcher(Val);
		    					if(!M.matches())
		    						continue;
		    	        		// Only the numeric key group is used; e.g. "Intro#12@5v2" looks up
		    	        		// book 12.
		    	        		BookInfo=FromBookKey(context, M.group(2));
	    					}
	    		        			if(BookInfo.InMainBookList){
	    		        				String BookPageID=Key.substring((Prefix+"BookInfo#").length());
	    					        	// With PageKey the page comes from the digits after '@' in
	    					        	// the key suffix, so 12@5 gives page 5; otherwise it comes
	    					        	// from the PageNo# preference, defaulting to 0.
	    					        	if(PageKey)
	    					        		BookInfo.BookPageNo = Integer.parseInt(BookPageID.substring(BookPageID.indexOf('@')+1));
	    					        	else
	    					        		BookInfo.BookPageNo = preferences.getInt(Prefix+"PageNo#"+BookPageID, 0);
	    		        				BookInfo.BookScrollPos=preferences.getInt(Prefix+"PagePos#"+BookPageID, 0);
		    		        			BookInfo.MarkTitle=preferences.getString(Prefix+"Title#"+BookPageID, "");		    		        				
		    		        			AddressList.add(0,BookInfo);
	    	    		        		}
	    				}catch(Exception e)	{}
	    			}
	    		}
	    	}
	    }
	    
		return AddressList;
	}

	/**
	 * A linear scan; an entry matches only when the app key, book key and TOC id all agree.
	 */
	public boolean IsTocInvisible(int TocID, String BookKey) 
	{
		for	(TocData item:InvisibleTocList)
			if(getAppKey().equals(item.AppKey)&& BookKey.equals(item.BookKey) && TocID==item.TocID)
				return true;
		return false;
	}

	/**
	 * Loads an image from a folder named after the app key at the root of external storage; on any
	 * failure, such as a missing file, the launcher icon is returned instead.
	 */
	public Drawable GetLocalImageDR(String path)	{
		Drawable d=null;
		try {
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/"+getAppKey()+"/"+path);
			FileInputStream IS=new FileInputStream(f);
			d = Drawable.createFromStream(IS, null);
			IS.close();
		} catch (Exception e) { 
			e.printStackTrace();
			d=getResources().getDrawable(R.drawable.ic_launcher);
		}
		return d;
	}
	@Override
	protected void finalize() throws Throwable	{
		if(InvisibleBookList!=null)
			InvisibleBookList.clear();
		if(InvisibleTocList!=null)
			InvisibleTocList.clear();			
		super.finalize();
	}

	/**
	 * Loaded lazily from resources, so callers that run before Init still get the key.
	 */
	public String getAppKey() {
		if(AppKey==null)
			setAppKey(getResources().getString(R.string.app_key));
		return AppKey;
	}

	public void setAppKey(String appKey) {
		AppKey = appKey;
	}

	}

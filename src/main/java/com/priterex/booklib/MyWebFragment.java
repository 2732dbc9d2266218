/*
 * Shows one page of a book inside the reader's ViewPager, holding the page title, an optional
 * one-row header for an audio file or an app package, and a web view with the page HTML.
 * onCreateView reads the page index from its arguments, loads the content through the host
 * PageViewActivity's BookInfo, and hands the HTML and search query to InitBrowser. The header
 * row's icon, label and click action depend on two flags, DownloadableFileExists and
 * NeedUpgradeApp. The DownloadDialog completion callback updates these flags and redraws the row.
 * The host must be a PageViewActivity whose BookInfo.PageNos is already filled.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.priterex.booklib.audio.PlayerActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyWebFragment extends Fragment{
	/**
	 * CurPageIdx is the pager position and indexes BookInfo.PageNos; CurPageNo is the page number
	 * stored at that position.
	 */
	public int CurPageNo,CurPageIdx;
	PageContentClass PageContent = null;
	String CurBookKey;
	GlobalApp App;
	/**
	 * DownloadableFileExists and NeedUpgradeApp are read by both the header adapter and its click
	 * listener, and the download callback rewrites them, so each redraw of the row reflects the
	 * latest state.
	 */
	boolean DownloadableFileExists=false;
	boolean NeedUpgradeApp=false;
	/**
	 * Kept as a field so the download callback can call invalidateViews on it after the file
	 * arrives.
	 */
	ListView DownloadLV=null;
	
    /**
     * PageIdx is an index into BookInfo.PageNos, not a page number. It is stored under
     * "CurPageIdx", the same key onCreateView reads back.
     */
    static MyWebFragment newInstance(int PageIdx) {
    	MyWebFragment f = new MyWebFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("CurPageIdx", PageIdx);
        f.setArguments(args);
 
        return f;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.page_fragment, container, false);
        PageViewActivity PageContext=(PageViewActivity)getActivity();
    	App = PageContext.getApp();
    	CurBookKey=PageContext.BookInfo.BookKey;
    	Bundle args=getArguments();
    	// When the fragment has no arguments, the index is read from the saved state under the
    	// same key.
    	if (args==null) args=savedInstanceState;
    	CurPageIdx = args.getInt("CurPageIdx");
    	CurPageNo=PageContext.BookInfo.PageNos[CurPageIdx];
    	
    	try {
			PageContent=PageContext.BookInfo.GetPageContent(PageContext,CurPageNo);
		} catch (Exception e1) {
			e1.printStackTrace();
			// If the content cannot be loaded, the bare inflated layout is returned with no title,
			// header or page text set.
			return v;
		}
    	// Prefixes the title with the page's ancestor path, built by GetPageTree from the page's
    	// parent ID.
    	PageContent.Title=PageContext.BookInfo.GetPageTree(PageContext,CurPageNo,PageContent.ParID)+PageContent.Title;
    	// A resource flag of "1" adds the page number in front, e.g. page 12 becomes "(12) Title".
    	if (PageContext.getResources().getString(R.string.ShowViewPageNumber).equals("1"))
    		PageContent.Title="("+CurPageNo+") "+PageContent.Title;
 
    	String AppKey=App.getAppKey();
    	if ((PageContent.AudioInfo==null) && (PageContent.AppInfo==null))
    	{
    		// Only the separator is removed here; the header list is left without an adapter, so
    		// it shows no row.
    		v.removeView(v.findViewById(R.id.list_sep));
    	}
    	else
    	{
    		// Audio is cached per book and page, e.g. <external>/<AppKey>/audio/<BookKey>/12.mp3.
    		// An app entry overrides this with the apk path under which its download saves it.
    		String LocalFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+AppKey+"/audio/"+CurBookKey+"/"+CurPageNo+".mp3";
    		if (PageContent.AppInfo!=null) LocalFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+AppKey+"/app/"+PageContent.AppInfo.ApkName;
    		SetHeaderListItem(inflater,v,LocalFilePath,AppKey,PageContext);
    	}
		try {
			MyTextView PageTitle=(MyTextView)v.findViewById(R.id.page_title);
			PageTitle.setText(PageContent.Title);
			ScrollView PageScrollView=(ScrollView)v.findViewById(R.id.myfragment).findViewById(R.id.PageScrollView);
			MyWebView browser = (MyWebView)PageScrollView.findViewById(R.id.mywebview);
			// The search query that opened the reader is passed through so that its matches are
			// highlighted in the HTML.
			InitBrowser(browser,CurPageNo,PageContent.Content,PageContext.Query);
			// The page a list opened returns to its stored position once its content is laid out.
			if (CurPageIdx==PageContext.BookInfo.PageIDIdx && PageContext.BookInfo.BookScrollPos>0)
				RestoreScrollPos(browser,PageScrollView,PageContext.BookInfo);
		} catch (Exception e) {
			// Any failure while filling the views is printed, and the partly filled view is still
			// returned.
			e.printStackTrace();
		}

        return v;
    }

	/**
	 * Builds a single-row list whose icon and label reflect the local file and app state, and
	 * binds the click action that opens, installs or downloads the file.
	 */
	void SetHeaderListItem(LayoutInflater inflater,ViewGroup vgr,final String LocalFilePath,final String AppKey,final PageViewActivity PageContext)
	{
		// The file's existence is checked once, when the row is built; after that only a completed
		// download changes the flag.
		DownloadableFileExists=new File(LocalFilePath).exists();
		final boolean IsAppCopy=(PageContent.AppInfo!=null);
		final boolean IsUptoDateApp;
		if (IsAppCopy)
		{
			PageContent.AppInfo.FillApkStates(PageContext);
			// State is read right after FillApkStates, so both flags come from that call's result.
			NeedUpgradeApp=(PageContent.AppInfo.State==PageContentClass.ApkState.NEEDUPGRADE);
			IsUptoDateApp=(PageContent.AppInfo.State==PageContentClass.ApkState.UPTODATE);
		}
		else
			IsUptoDateApp=false;
		final Resources Res=getResources();
		DownloadLV=(ListView)vgr.findViewById(android.R.id.list);
		// A one-element array makes the adapter show exactly one row; its placeholder text is
		// replaced in getView.
		final String[] ItemText={" "};
		ArrayAdapter<String> LA=new ArrayAdapter<String>(PageContext, R.layout.list_view_item , R.id.item_title,ItemText){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				Drawable DR;
				if (IsAppCopy)
					if (PageContent.AppInfo.AppIcon!=null)
						DR=PageContent.AppInfo.AppIcon;
					else
						DR=getResources().getDrawable(PageContent.AppInfo.IconID);
				else if (DownloadableFileExists)
					DR=Res.getDrawable(R.drawable.audio);
				else
					DR=Res.getDrawable(R.drawable.download);
				// setCompoundDrawables uses the drawable's own bounds, so a fixed 90x90 box is set
				// first.
				DR.setBounds(0,0,90,90);
				MyTextView TV = (MyTextView)v.findViewById(R.id.item_title);
		    	TV.setCompoundDrawables(null,null,DR,null);
				
		    	// An up-to-date app shows the launch label. Otherwise the upgrade label wins over
		    	// install or download. Audio with a known size adds it, e.g. a size of 3.5 gives
		    	// "( 3.5MB)".
		    	if (IsAppCopy)
		    		if (IsUptoDateApp)
		    			TV.setText(Res.getString(R.string.app_lunch));
		    		else
		    			if (DownloadableFileExists)
		    				TV.setText(NeedUpgradeApp?Res.getString(R.string.app_upgrade):Res.getString(R.string.app_install));
		    			else
		    				TV.setText(NeedUpgradeApp?Res.getString(R.string.app_upgrade):Res.getString(R.string.app_download));
		    	else if (PageContent.AudioInfo!=null && PageContent.AudioInfo.Size!=0)
		    		TV.setText(DownloadableFileExists?Res.getString(R.string.play_audio):Res.getString(R.string.download_audio)+" ( "+PageContent.AudioInfo.Size+"MB)");
		    	else
		    		TV.setText(DownloadableFileExists?Res.getString(R.string.play_audio):Res.getString(R.string.download_audio));
		    		
				return v;
			}
		};
		DownloadLV.setAdapter(LA);
		DownloadLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,final View view, int pos,long id) {
				// Local actions return early. An app that needs an upgrade, an app with no
				// downloaded file, and uncached audio all fall through to the download path below.
				if (IsAppCopy)
				{
					if (IsUptoDateApp)
					{
						Intent LaunchIntent = PageContext.getPackageManager().getLaunchIntentForPackage(PageContent.AppInfo.PackagePath);
						startActivity(LaunchIntent);
						return;
					}
					else if (DownloadableFileExists && !NeedUpgradeApp)
					{
						Intent SetupIntent=new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile((new File(LocalFilePath))),"application/vnd.android.package-archive");
						startActivity(SetupIntent);
						return;
					}
				}
				else
					if (DownloadableFileExists)
					{
						Intent PlayerIntent=new Intent(PageContext,PlayerActivity.class);
						PlayerIntent.putExtra("BookInfo", PageContext.BookInfo);
						startActivity(PlayerIntent);
						return;
					}
				// Without a network the user gets an alert and no download dialog is created.
				if (!GlobalApp.isNetworkConnected(PageContext))
				{
					new AlertDialog.Builder(PageContext)
			            .setTitle(R.string.alert)
			            .setMessage(R.string.nointernet)
			            .setNeutralButton(Res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.cancel();
			                }})
			             .show();
					return;
				}
				try {
					// Arguments in order: title, 0, directory relative to external storage, file
					// name, download link, and the app flag. For audio, the source URL is
					// URL-encoded in UTF-8 into the link's query.
					DownloadDialog barProgressDialog = new DownloadDialog(
							PageContext,
							new DownloadStruct(
								PageContent.Title,
								0,
								IsAppCopy?AppKey+"/app/":AppKey+"/audio/"+CurBookKey+"/",
								IsAppCopy?PageContent.AppInfo.ApkName:CurPageNo+".mp3",
								IsAppCopy?"https://www.booklib.example/android/link/?p="+PageContent.AppInfo.Key+"/"+PageContent.AppInfo.ApkName:
											"https://www.booklib.example/android/link/?p="+AppKey+"/audio/"+CurBookKey+"/"+CurPageNo+".mp3&url="+URLEncoder.encode(PageContent.AudioInfo.Url,"UTF-8"),
								IsAppCopy)
							);
					barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
						@Override
						public void DownloadCompleted(ArrayList<DownloadStruct> downloadStructs) {
							// Only the first entry of the completed list is checked.
							final DownloadStruct DS=downloadStructs.get(0);
							if (DS.Downloaded)
							{
								// The flag changes and the row redraw are posted to the UI thread,
								// whatever thread delivers the callback.
								PageContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DownloadableFileExists=true;
										if (IsAppCopy) NeedUpgradeApp=false;
										 DownloadLV.invalidateViews();
									}
								});
								if (IsAppCopy)
								{
									// The installer is opened on the downloaded apk path under
									// external storage, and the reader then closes.
									Intent SetupIntent=new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile((new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+DS.FilePath+DS.FileName))),"application/vnd.android.package-archive");
									startActivity(SetupIntent);
									PageContext.finish();
								}
							}
						}
					});
					barProgressDialog.show();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}
    
	void RestoreScrollPos(MyWebView browser,final ScrollView PageScrollView,BookInfoClass BookInfo)
	{
		// The stored position is cleared right away, so it is applied only once and not again when
		// the page is rebuilt.
		final int Pos=BookInfo.BookScrollPos;
		BookInfo.BookScrollPos=0;
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Scrolling waits until the web page has finished loading, and is posted so it
				// runs after the scroll view has laid out the new content height.
				PageScrollView.post(new Runnable() {
					@Override
					public void run() {
						PageScrollView.scrollTo(0,Pos);
					}
				});
			}
		});
	}

	/**
	 * Wraps the page text between the app's HTML head and foot, highlights the query if one is
	 * given, and loads the result into the web view.
	 */
	void InitBrowser(MyWebView browser,int PageNo,String PageStr,String Query)
	{
		browser.PageNo = PageNo;
		WebSettings Settings=browser.getSettings();
		Settings.setSupportZoom(true);

		
        String PageHtml=App.GetWebPageHead();
		PageHtml+=PageStr;
		if (Query!=null && !Query.equals(""))
		{
			// Highlight every query match in red, skipping text that is already highlighted
			Pattern QueryPattern = Pattern.compile(SearchClass.GetQueryPattern(Query));    			
    		Matcher M = QueryPattern.matcher(PageHtml);
    		while(M.find())
    			PageHtml=PageHtml.replaceAll(Pattern.quote(M.group(1))+"(?!</font>)", "<font color=red>$0</font>");
		}
		PageHtml+=App.GetWebPageFoot();
		// The asset base URL lets relative references in the head and foot resolve to files under
		// the app's assets.
		browser.loadDataWithBaseURL("file:///android_asset/", PageHtml, "text/html", "UTF-8",null);

	}
}

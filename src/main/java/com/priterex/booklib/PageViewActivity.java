/*
 * Full-screen reader that pages through one book with a ViewPager of MyWebFragment pages, using
 * the BookInfo and optional search Query from its intent. onCreate fills BookInfo.PageNos before
 * building the adapter, because each fragment looks up its page number there. The options menu
 * moves between pages, starts searches, switches night mode, opens the table of contents,
 * bookmarks and shares. Night mode is stored in SharedPreferences under AppKey and applied by
 * restarting the activity. The current page and scroll offset are written back into BookInfo on
 * page change, on bookmark and on back press.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PageViewActivity extends MyActivity {
	BookInfoClass BookInfo;
	/**
	 * A non-empty Query hides the search and contents menu items, and each page fragment
	 * highlights its matches.
	 */
	String Query;
	String AppKey;
	ViewPager pager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.page_view);
		
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		BookInfo=(BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		Query=getIntent().getStringExtra("Query");
		// Must run before the adapter is created, since the page count and every fragment's page
		// number come from PageNos.
		BookInfo.FillPageNos(this);
		AppKey=getApp().getAppKey();
		pager=(ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new MyPageChangeListener());	
		// Keeps one neighbouring page on each side alive, so a swipe shows an already built
		// fragment.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(new MyPageAdapter(getSupportFragmentManager(),BookInfo.PageNos.length));
		// Starts at PageIDIdx, which the fragment at that index also uses to decide whether to
		// restore the saved scroll position.
		pager.setCurrentItem(BookInfo.PageIDIdx);
		
		final boolean IsNightMode=getSharedPreferences(AppKey,Context.MODE_PRIVATE).getBoolean("NightMode", false);
		if (IsNightMode)
			pager.setBackgroundColor(Color.BLACK);
		else
			pager.setBackgroundColor(Color.WHITE);
    }
	
    @Override
    public boolean onSearchRequested() {
    	return DoSearch(-1);
    }

    /**
     * A PageNo of -1 searches the whole book. The search dialog is prefilled with the last query
     * stored under "SearchQuery", and the book travels as a one-element list.
     */
    boolean DoSearch(int PageNo)
    {
    	Bundle appData = new Bundle();
		ArrayList<BookInfoClass> IA=new ArrayList<BookInfoClass>();
		IA.add(BookInfo);
    	appData.putSerializable("BookInfoArray", IA);
    	appData.putInt("PageNo", PageNo);
        String LastQuery=getSharedPreferences(AppKey, Context.MODE_PRIVATE).getString("SearchQuery", "");
        startSearch(LastQuery, true, appData,false);
        return true;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_page_view, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean IsNightMode=getSharedPreferences(AppKey,Context.MODE_PRIVATE).getBoolean("NightMode", false);
		if (IsNightMode)
		{
			menu.findItem(R.id.night_mode).setVisible(false);
			menu.findItem(R.id.day_mode).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.night_mode).setVisible(true);
			menu.findItem(R.id.day_mode).setVisible(false);
		}
		if (Query!=null && !Query.equals(""))
		{
			menu.removeItem(R.id.menu_Search_in_page);
			menu.removeItem(R.id.menu_Search_in_book);
			menu.removeItem(R.id.menu_toc_page);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int CurItem=pager.getCurrentItem();
		// Page number of the page currently shown, used by the in-page search and bookmark
		// actions; -1 for a book with no pages.
		int PageNo=BookInfo.PageNos.length>0?BookInfo.PageNos[CurItem]:-1;
		
		// Next decrements the index and the last-page item jumps to index 0, so the pages run from
		// the highest index down to 0.
		if ( (item.getItemId()==R.id.menu_next_page) && (CurItem>0))
			pager.setCurrentItem(CurItem-1,true);
		if ( (item.getItemId()==R.id.menu_prev_page) && (CurItem<pager.getAdapter().getCount()-1))
			pager.setCurrentItem(CurItem+1,true);
		if (item.getItemId()==R.id.menu_first_page)
			pager.setCurrentItem(pager.getAdapter().getCount()-1,true);
		if (item.getItemId()==R.id.menu_last_page)
			pager.setCurrentItem(0,true);
		if (item.getItemId()==R.id.menu_Search_in_page)
			DoSearch(PageNo);
		if (item.getItemId()==R.id.menu_Search_in_book)
			DoSearch(-1);
		
		SharedPreferences preferences=getSharedPreferences(AppKey,Context.MODE_PRIVATE);
		if (item.getItemId()==R.id.night_mode)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("NightMode", true);
			// The preference is committed before the restart so that the new activity reads the
			// new mode in onCreate.
			editor.commit();
			RefreshCurPage();
		}
		
		if (item.getItemId()==R.id.day_mode)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("NightMode",false);
			editor.commit();
			RefreshCurPage();
		}
		if (item.getItemId()==R.id.menu_toc_page)
		{
			// The reader is closed and the contents screen is opened for the same book, listing
			// text entries.
			finish();
			Intent intent=new Intent(this,BookIndexActivity.class);
			intent.putExtra("BookInfo",BookInfo);
			intent.putExtra("TocMediaType",MediaTypes.TEXT);
			startActivity(intent);
		}
		if (item.getItemId()==R.id.menu_bookmark)
		{
			DialogFragment BookmarkFragment=new BookmarkDialog();
			Bundle args=new Bundle();
			// The bookmark records the page number, scroll offset and cleaned title of the
			// fragment currently shown.
			BookInfo.BookPageNo=PageNo;
			BookInfo.BookScrollPos=GetCurPagePos();
			MyTextView PageTitle=(MyTextView) ((MyPageAdapter) pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.page_title);
			BookInfo.MarkTitle=TocIDClass.ClearTocItem(PageTitle.getText().toString());
			args.putSerializable("BookInfo", BookInfo);
			BookmarkFragment.setArguments(args);
			BookmarkFragment.show(getSupportFragmentManager(),getResources().getString(R.string.setbookmark));
		}
		if (item.getItemId()==R.id.menu_share)
		{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, TocIDClass.ClearTocItem(getTitle().toString()));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, GetCurPageText().toString());
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.sharetext)));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies a mode change by restarting with the same BookInfo. The intent carries no Query, so
	 * the restarted reader has no highlighting.
	 */
	void RefreshCurPage()
	{
    	finish();
    	Intent intent=new Intent(this,PageViewActivity.class);
    	intent.putExtra("BookInfo", BookInfo);
    	startActivity(intent);
    }

	/**
	 * Reloads the page content rather than reading the web view, and strips the HTML with
	 * Html.fromHtml. Load or parse failures give the text "Error".
	 */
	CharSequence GetCurPageText()
	{
		PageContentClass PageContent;
		String s;
    	try {
			PageContent=BookInfo.GetPageContent(this,BookInfo.PageNos[pager.getCurrentItem()]);
			s=Html.fromHtml(PageContent.Content).toString();
		} catch (IOException e) {
			s="Error";
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			s="Error";
			e.printStackTrace();
		}
    	return s;
	}

	/**
	 * Reads the vertical scroll offset from the current fragment's ScrollView; this needs that
	 * fragment's view to exist.
	 */
	int GetCurPagePos(){
		Fragment CurFr=((MyPageAdapter) pager.getAdapter()).getCurrentFragment();
		View v=CurFr.getView();
		ScrollView PageScrollView=(ScrollView)v.findViewById(R.id.PageScrollView);
		return PageScrollView.getScrollY();
	}
	
    @Override
    public void onBackPressed() {
    	// Only a book with pages saves its position. The page number, scroll offset and title are
    	// stored as the "Last" entry.
    	if (BookInfo.PageNos.length>0)
    	{
	    	BookInfo.BookPageNo=BookInfo.PageNos[pager.getCurrentItem()];
	    	BookInfo.BookScrollPos=GetCurPagePos();
	    	Fragment CurFr=((MyPageAdapter) pager.getAdapter()).getCurrentFragment();
			View v=CurFr.getView();
			MyTextView PageTitle=(MyTextView)v.findViewById(R.id.page_title);
			BookInfo.SetSharedBookList(this,"Last",PageTitle.getText().toString(),false);
    	}
    	super.onBackPressed();
    }
    
	class MyPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
        	// Keeps BookPageNo in step with the page that is shown.
        	BookInfo.BookPageNo=BookInfo.PageNos[pos];
        }
	}
}

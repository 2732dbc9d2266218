/*
 * Runs a text search over a list of books passed in through the search intent's APP_DATA bundle,
 * and shows the hits from ResList in ResultList through ListAdapter. DoSearch stores the query,
 * sets the title and starts a new SearchClass with execute. The stop button and the back key stop
 * it with cancel(true), and pressing the button again starts a new search. Tapping a hit opens
 * PageViewActivity at that hit's page together with the query.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SearchActivity extends MyActivity {

    /**
     * Stays null when no APP_DATA bundle arrives; in that case the start button and onNewIntent do
     * nothing.
     */
    ArrayList<BookInfoClass> BookInfoArray =null;
    ListView ResultList;
	ArrayList<SearchClass.SearchResultClass> ResList;
	MyButton StopBtn;
	String Query;
	ArrayAdapter<SearchClass.SearchResultClass> ListAdapter;
	MyEditText ET;
	SearchClass SearchTask;
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_view);
        findViewById(R.id.MainLayout).requestFocus(); // Clear Question Box soft keyboard

        ResultList = (ListView)findViewById(android.R.id.list);
        
		Query=getIntent().getStringExtra(SearchManager.QUERY);

        ResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		Intent I = new Intent(SearchActivity.this, PageViewActivity.class);

        		// Call the page directly
        		BookInfoClass CurBookInfo = ResList.get(position).BookInfo;
        		// The hit's page number is written onto the hit's own book object before that
        		// object is passed to the page view.
        		CurBookInfo.BookPageNo = ResList.get(position).PageNo;

        		I.putExtra("BookInfo", CurBookInfo);
                I.putExtra("Query", Query);
        		startActivity( I );
        	}
        });
        Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
        // -1 stands for no page given; DoSearch then leaves the page out of the title.
        int PageNo = -1;
		if (appData != null) {
            BookInfoArray = (ArrayList<BookInfoClass>) appData.getSerializable("BookInfoArray");
			PageNo=appData.getInt("PageNo", -1);
		}
        
        StopBtn = (MyButton) findViewById(R.id.StopBtn);
        StopBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ET = (MyEditText)findViewById(R.id.SearchEditText);
				
				// The button label is the only record of whether a search is running.
				if(StopBtn.getText().equals(getResources().getString(R.string.stop)))
				{ // Was Stop
		        	SearchTask.cancel(true);
					StopBtn.setText(R.string.start);
					ET.requestFocus();
				}
				else if (BookInfoArray != null)
				{ // Was Start; without a book list there is nothing to search
					ResultList.requestFocus();
					
					// The PageNo local in onCreate is reassigned, so Java does not let this
					// listener capture it, and the value is read from the bundle again.
					int PageNo=-1;
					if (appData != null) {
						PageNo=appData.getInt("PageNo", -1);
					}
					DoSearch(ET.getText().toString(),PageNo);
					StopBtn.setText(R.string.stop);
				}
			}});  

        ResList = new ArrayList<SearchClass.SearchResultClass>();
        
        ListAdapter =  new ArrayAdapter<SearchClass.SearchResultClass>(this, 
        													R.layout.search_res_item, 
        													R.id.res_text, 
        													ResList) {

	    	@Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	            View v = super.getView(position, convertView, parent);

	            MyTextView TheText = ((MyTextView) v.findViewById(R.id.res_text));
	            MyTextView Title = ((MyTextView) v.findViewById(R.id.res_title));
	            MyTextView ThePage = ((MyTextView) v.findViewById(R.id.res_page));

	            // With several books, each row shows the book title and section, with the page in
	            // its own view. With one book, the page is appended to the text and the page view
	            // is removed from the row.
	            if(BookInfoArray.size() > 1) {
		            Title.setText(ResList.get(position).BookInfo.Title + "/" + ResList.get(position).ResTitle);
		            ThePage.setText(ResList.get(position).PageNo+"");
		            TheText.setText(Html.fromHtml( ResList.get(position).ResLine ));
	            }
	            else {    
		            Title.setText(ResList.get(position).ResTitle);
		            TheText.setText(Html.fromHtml(  ResList.get(position).ResLine + "(" + getResources().getString(R.string.page) + " " + ResList.get(position).PageNo + ")" ));
		            
                    RelativeLayout Row = (RelativeLayout)v;
                    Row.removeView(ThePage);
	            }
	            return v;
	        }
	    };
        ResultList.setAdapter(ListAdapter);

        ResultList.requestFocus();

        // get the query from the intent
        String Query = getIntent().getStringExtra(SearchManager.QUERY);
        // The search starts on its own only when a non-empty query and the book bundle both
        // arrived.
        if (Query!=null && !Query.equals("") && appData != null) {
            DoSearch(Query,PageNo);
        }
    }

    void DoSearch(String Query, int PageNo) {
        this.Query = Query;
        // For a search over three books with page 12, the title gets the searching text and the
        // query, then the count 3 with the book label, then the page label and 12.
        String SearchingStr = getResources().getText(R.string.Searching) + " \"" + Query + " \" ";
        // Set title
        if (BookInfoArray.size() == 1)
            setTitle(SearchingStr + " - \"" + BookInfoArray.get(0).Title + "\"");
        else
            setTitle(SearchingStr + " - \"" + BookInfoArray.size() + "\"" + getResources().getText(R.string.book));

        if (PageNo!=-1) setTitle(getTitle() + " " + getResources().getString(R.string.page) + " " + PageNo);
        
        // The query is saved under SearchQuery, which the book picker loads back into its search
        // box.
        SharedPreferences preferences = getSharedPreferences(getApp().getAppKey(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit(); //Store the last query
        editor.putString("SearchQuery", Query);
        editor.commit();

        ET = (MyEditText)findViewById(R.id.SearchEditText);
        ET.setText(Query);
                                            
		StopBtn.setText(R.string.stop);

		// start the search
		SearchTask = new SearchClass(this, BookInfoArray,PageNo);
        SearchTask.execute(Query);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// A new search intent reuses the books already held and searches with page -1.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String Query = intent.getStringExtra(SearchManager.QUERY);
            if (BookInfoArray != null)
                DoSearch(Query,-1);
        }
	}

	@Override
	public void onBackPressed() {
        // cancel the running search
        if (SearchTask != null)
            SearchTask.cancel(true);
        super.onBackPressed();
	}
	
	/**
	 * Returning true consumes the search key, so its only effect is to give focus to the edit box.
	 */
	@Override
	public boolean onSearchRequested() {
		ET = (MyEditText)findViewById(R.id.SearchEditText);
		ET.requestFocus(); // Focus on EditText
		return true;
	}


}

/*
 * Lists every book as a checkable row with its cover and lets the user type a query. It then
 * starts SearchActivity with the query and the checked books in the search intent's APP_DATA
 * bundle. A label shows how many rows are checked and is recounted after each row tap and each
 * select-all change. The search box starts with the last saved query when one exists, and
 * TextChanged tells a real query apart from the prompt text. Covers are read from assets, and
 * App.GetLocalImageDR is used when the asset cannot be opened.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SearchBookIndexActivity extends MyActivity {
	ArrayList<BookInfoClass> BookList = null;

	/**
	 * Holds one cover per book in BookList order, so a row's position picks its cover.
	 */
	ArrayList<Drawable>		 ImageList = new ArrayList<Drawable>();
	ArrayList<String>        IndexList = new ArrayList<String>();
	ArrayAdapter<String>   MyListAdapter;
	MyEditText               			ET;
	MyTextView               			ltv;
	/**
	 * True once the box holds user text rather than the prompt; it is set when the prompt is
	 * cleared on focus or when a saved query is restored.
	 */
	boolean TextChanged = false;
	private GlobalApp App;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		App = getApp();

        setContentView(R.layout.search_book_list_view);
        ListView MainList = (ListView)findViewById(R.id.Main_index_listView);
        
        setTitle(getResources().getString(R.string.Search));
        
        ltv = (MyTextView)findViewById(R.id.SelLB);
        ltv.setText(Html.fromHtml(getResources().getString(R.string.search_nobook) + "<font color=red>" + GetCheckedCount() + "</font>" ));

        MyTextView tv = (MyTextView)findViewById(R.id.SelAllLB);
        tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        		// Toggling the box fires its change listener, which checks or unchecks every row.
        		CheckBox cb = (CheckBox)findViewById(R.id.SelAllCB);
                cb.toggle();
			}
		});

		BookList = App.GetBookList(this);

		Resources Res = getResources();
        
        for(BookInfoClass BookInfo : BookList)
        {
        	IndexList.add( BookInfo.Title );

        	Drawable DR = null;
        	try {
       	        // The cover size comes from two string resources that must hold plain integers,
       	        // since only IOException is caught here.
       	        InputStream IS = getAssets().open("img/" + BookInfo.BookKey + ".jpg");
       	        DR = Drawable.createFromStream(IS, null);
       	        IS.close();
       	        DR.setBounds(0, 0, Integer.parseInt(Res.getString(R.string.BookImageWidth)), Integer.parseInt(Res.getString(R.string.BookImageHeight))); //Bounding size
        		} 
        	catch (IOException e) 
        		{
        			// When the asset cannot be opened, the fallback image is used at a fixed 75 by
        			// 75.
        			DR = App.GetLocalImageDR( "img/" + BookInfo.BookKey + ".jpg");
        			DR.setBounds(0, 0, 75, 75); //Bounding size
        		}
       	    ImageList.add(DR);
		}
        
		String[] items = IndexList.toArray(new String[IndexList.size()]);

		MyListAdapter = new ArrayAdapter<String>(this, R.layout.search_book_list_item, items) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {

                View v =  super.getView(position, view, viewGroup);
                MyCheckedTextView Title = (MyCheckedTextView) v.findViewById(R.id.book_list_title);
                
                // Rows stand in the order of the books, so the row's position is its cover's.
                Title.setCompoundDrawables(null, null, ImageList.get(position), null);

                return v;
            }
        };
		MainList.setAdapter(MyListAdapter);
		MainList.requestFocus();
        
        MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
		        // Recounts after each tap so the label follows the row's checked state.
		        ltv.setText(Html.fromHtml(getResources().getString(R.string.search_nobook) + "<font color=red>" + GetCheckedCount() + "</font>" ));
			}});
        
        
        CheckBox cb = (CheckBox)findViewById(R.id.SelAllCB);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
        		ListView MainList = (ListView)findViewById(R.id.Main_index_listView);
                // Sets every row to the box's state, then recounts.
                for(int i=0; i<IndexList.size(); i++) 
                	MainList.setItemChecked(i, state);
                ltv.setText(Html.fromHtml(getResources().getString(R.string.search_nobook) + "<font color=red>" + GetCheckedCount() + "</font>" ));
			}
		});







        
        ET = (MyEditText)findViewById(R.id.SearchEditText);
        // Runs on both focus gain and focus loss, but acts only while the box still holds the
        // prompt text: it clears the prompt and marks the text as changed.
        ET.setOnFocusChangeListener(
						        		new View.OnFocusChangeListener()
										{
											@Override
											public void onFocusChange(View view, boolean focused) 
											{
												String EText = ET.getText().toString();
												String ResStr = getResources().getString(R.string.search_phrase);
										        if(EText.equals(ResStr)) 
										        {
													ET.setText(""); //Clear Text
													ET.setTextColor(Color.BLACK);
													TextChanged=true;
										        }
											}
										}
        							);
            
        SharedPreferences preferences = getSharedPreferences(App.getAppKey(), Activity.MODE_PRIVATE);
        String LastQuery = preferences.getString("SearchQuery", ""); //Load the last query
        // An empty saved value means no earlier search, so the box keeps its prompt and
        // TextChanged stays false.
        if(!LastQuery.equals("")) 
        {
        	ET.setTextColor(Color.BLACK);
            ET.setText(LastQuery);
            TextChanged=true;
        }

        
        MyButton SBtn = ((MyButton) findViewById(R.id.SearchBtn));
        SBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) 
			{
            	String Query = ET.getText().toString();
    			// Text made only of spaces trims to empty, and untouched prompt text leaves
    			// TextChanged false; both cases show the no-query alert.
    			if(Query.trim().equals("") || !TextChanged) 
                {
	            	final AlertDialog.Builder AlertD = new AlertDialog.Builder(SearchBookIndexActivity.this);
	            	AlertD.setTitle(R.string.alert);
	            	AlertD.setMessage(R.string.search_noquery);
	            	AlertD.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.cancel();
	                    }
			    	});
	
			    	AlertD.show();
                }
                else 
                {
                	// With nothing checked, a second alert is shown instead of starting the
                	// search.
                	if(GetCheckedCount()==0) 
	                {
		            	final AlertDialog.Builder AlertD = new AlertDialog.Builder(SearchBookIndexActivity.this);
		            	AlertD.setTitle(R.string.alert);
		            	AlertD.setMessage(R.string.search_nobooksel);
		            	AlertD.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.cancel();
		                    }
				    	});

				    	AlertD.show();
	                }
	                else
	                {
	                	Intent ContentIntent = new Intent(SearchBookIndexActivity.this, SearchActivity.class);
                	    ContentIntent.putExtra(SearchManager.QUERY, Query);
                        Bundle appData = new Bundle();
                        // The ArrayList of checked books goes in as a Serializable under
                        // BookInfoArray, the key SearchActivity reads.
                        appData.putSerializable("BookInfoArray", GetCheckedArray());
                        ContentIntent.putExtra(SearchManager.APP_DATA, appData);
	                	startActivity(ContentIntent);
	                }
                }
    		}});
	}

	@Override
	public boolean onSearchRequested()  // Focus on searchEditText when search button pressed
	{
        EditText ET = (EditText)findViewById(R.id.SearchEditText);
        ET.requestFocus();
		return true;
	}
	
	/**
	 * The checked positions can keep false entries for rows that were checked and then unchecked,
	 * so only true values are counted. For example, check rows 0 and 2 and then uncheck 0: the
	 * array holds 0 false and 2 true, giving 1.
	 */
	int GetCheckedCount()
	{
		ListView MainList= (ListView)findViewById(R.id.Main_index_listView);
		SparseBooleanArray CheckedItems = MainList.getCheckedItemPositions();
		int Cnt = 0;
		for (int i=0; i < CheckedItems.size(); i++) 
    	{
			if(CheckedItems.valueAt(i))
				Cnt++;
        }		
		
		return Cnt;
	}
	/**
	 * keyAt gives a row position, and rows follow BookList order, so the position indexes the same
	 * book; keys are kept in ascending order, so the result follows list order.
	 */
	ArrayList<BookInfoClass> GetCheckedArray()
	{
		ArrayList<BookInfoClass> ChkList = new ArrayList<BookInfoClass>();
		
		ListView MainList= (ListView)findViewById(R.id.Main_index_listView);
		SparseBooleanArray CheckedItems = MainList.getCheckedItemPositions();
		for (int i=0; i < CheckedItems.size(); i++) 
    	{
			if(CheckedItems.valueAt(i))
				ChkList.add(BookList.get( CheckedItems.keyAt(i) ) );
        }		
		
		return ChkList;
	}
}

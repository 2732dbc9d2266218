/*
 * Builds the reading menu in onCreate as two parallel lists, with labels in items and icon ids in
 * ResIDs, which the adapter reads by the same position. onResume reloads the last-read and
 * bookmark lists from shared preferences, and getView and the click listener both read those lists
 * to grey out or refuse empty entries. A tap opens a table of contents, a book page, a list screen
 * or the goto dialog. The all-books list is opened for a result, and onActivityResult lowers
 * App.AllUnreads by the returned count and redraws the badges.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The reading menu: builds a menu from string-resource flags and the book list, then
 * dispatches each tap by comparing the tapped label text with the same resource strings.
 */
public class ReadActivity extends MyActivity {
	/**
	 * Taken from getApp() in onCreate; it supplies the book lists, the unread badge text and the
	 * AllUnreads count.
	 */
	GlobalApp 			App;
	ListView 			MainList;
    /**
     * Null until onResume fills it; getView and the click listener read its size, so they depend
     * on onResume having run first.
     */
    ArrayList<BookInfoClass> LastReadList = null;
    /**
     * Read once in onCreate; when the menu shows the current-book contents entry, a tap on it
     * opens element 0 of this list.
     */
    ArrayList<BookInfoClass> AddressList  = null;
    ArrayList<BookInfoClass> BookmarkList = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

		App = getApp();

		setTitle(getResources().getString(R.string.app_name));
		Resources Res = getResources();

		// Kept in step: entry i of items is shown with icon ResIDs.get(i), so every add below
		// pairs one label with one icon.
		final ArrayList<String> items = new ArrayList<String>();
		final ArrayList<Integer> ResIDs = new ArrayList<Integer>();

		AddressList = App.GetBookList(this);

		// The flag must be exactly the string "1"; any other value leaves the table-of-contents
		// entries out.
		if(Res.getString(R.string.ReadActivityHasIndexMenu).equals("1"))
		{
			// With two or more books the menu offers the all-books contents and the seir contents;
			// otherwise it offers only the current book's contents.
			if(AddressList.size() > 1)
			{
				items.add(Res.getString(R.string.toc_all_page)); // All books table of content
				ResIDs.add(R.drawable.list);
				items.add(Res.getString(R.string.toc_seir)); // Seir
				ResIDs.add(R.drawable.list);
			}
			else
			{ 
				items.add(Res.getString(R.string.toc_page)); // Current book table of content
				ResIDs.add(R.drawable.list);
			}
		}
		if(Res.getString(R.string.ReadActivityHasGotoMenu).equals("1"))
		{
			items.add(Res.getString(R.string.gotopart)); // Goto page
			ResIDs.add(R.drawable.gotob);
		}

		// These two rows are added whatever the flags say, so the menu always has at least two
		// rows.
		items.add(Res.getString(R.string.lastread)); // Lastread menu
		ResIDs.add(R.drawable.lastread);
		items.add(Res.getString(R.string.toc_bookmark)); // Bookmark menu
		ResIDs.add(R.drawable.bookmark);

		MainList = (ListView)findViewById(android.R.id.list);
		// Menu items with their icons; empty lists are greyed out
	    MainList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_view_item, R.id.item_title, items) {
        	
	    	@Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	    		Resources Res = getResources();

	    		// setCompoundDrawables draws the icon with the bounds already set on it, so
	    		// setBounds fixes each icon at 128 by 128.
	    		Drawable DR = Res.getDrawable(ResIDs.get(position));
	        	DR.setBounds(0, 0, 128, 128);
	    		
	            View v = super.getView(position, convertView, parent);

	            TextView Title = ((TextView) v.findViewById(R.id.item_title));
	            Title.setCompoundDrawables(null, null, DR, null); 
	            
	        	// Rows are matched by icon id rather than label, since lastread and bookmark are
	        	// the only rows given those icons.
	        	if( (ResIDs.get(position) == R.drawable.lastread) && (LastReadList.size()==0) )
	            	Title.setTextColor(Color.GRAY);
	            else if( (ResIDs.get(position) == R.drawable.bookmark ) && (BookmarkList.size()==0) )
	            	Title.setTextColor(Color.GRAY);
	            else
	            	Title.setTextColor(Color.BLACK);

	        	// The unread badge only goes on the table-of-contents entries and only while
	        	// App.AllUnreads is above zero.
	        	if( 	(App.AllUnreads > 0) 
	        			&&
	        			(
	        				items.get(position).equals(Res.getString(R.string.toc_page))  
	        				||
	        				items.get(position).equals(Res.getString(R.string.toc_all_page)) 
	        			) ) 
	        	{
	        		Title.setText(App.GetUnreadSpan(Title.getText(), App.AllUnreads));
	        	}

	            return v;
	        }
	    });
	    
	    // listening to single list item on click
	    MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                	Resources Res = getResources();

                    String CurItemText = parent.getItemAtPosition(position).toString();
                    
                    // toc_page is only added when the book list has at most one entry, so the
                    // first book of AddressList is the one meant.
                    if( CurItemText.equals( Res.getString(R.string.toc_page) ) )
                    {
                        BookInfoClass BookInfo = AddressList.get(0);
                        
                        if(BookInfo.NeedMediaSelect(ReadActivity.this))
                        {
                            Intent intent = new Intent(ReadActivity.this, MediaSelectActivity.class);
                            intent.putExtra("BookInfo", BookInfo );
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(ReadActivity.this, BookIndexActivity.class);
                            intent.putExtra("BookInfo", BookInfo );
                            
                            // Each later check overrides the earlier one, so the ranking is APP
                            // over VIDEO over AUDIO over TEXT; a book with text and audio but no
                            // video or app gets AUDIO.
                            MediaTypes TocMediaType = MediaTypes.TEXT;
                    		if(BookInfo.Media.HasText)
                    			TocMediaType = MediaTypes.TEXT;
                    		if(BookInfo.Media.HasAudio)
                    			TocMediaType = MediaTypes.AUDIO;
                    		if(BookInfo.Media.HasVideo)
                    			TocMediaType = MediaTypes.VIDEO;
                    		if(BookInfo.Media.HasApp)
                    			TocMediaType = MediaTypes.APP;
                    		intent.putExtra("TocMediaType", TocMediaType); //Decide witch type of toc is showing
                            
                            startActivity(intent);
                        }
                    }
                    else if( CurItemText.equals( Res.getString(R.string.toc_bookmark) ) && BookmarkList.size() == 0 ) 
                    {
                        Toast.makeText(ReadActivity.this, R.string.bookmark_empty, Toast.LENGTH_SHORT).show();
                    }
                    else if( CurItemText.equals( Res.getString(R.string.lastread) ) && LastReadList.size() == 0 )
                    {
                        Toast.makeText(ReadActivity.this, R.string.lastread_empty, Toast.LENGTH_SHORT).show();
                    }
                    else if( CurItemText.equals( Res.getString(R.string.lastread) ) && LastReadList.size() == 1 ) 
                    {
                    	// Call the last read page directly
                        SharedPreferences preferences = getSharedPreferences(App.getAppKey(), Activity.MODE_PRIVATE);
                    	LastReadList.get(0).UpdateSharedBookInfo(preferences, "Last");

            			Intent intent = new Intent(ReadActivity.this, PageViewActivity.class);
                        intent.putExtra("BookInfo", LastReadList.get(0));
                        startActivity(intent);
                    }
                    else
                    {
                        // Not chained to the checks below, but the seir label matches none of
                        // them, so only this branch runs for it.
                        if (CurItemText.equals(Res.getString(R.string.toc_seir))) {
                            Intent intent = new Intent(ReadActivity.this, BookIndexActivity.class);
                            intent.putExtra("BookInfo", App.FromBookKey(ReadActivity.this, "seir"));
                            intent.putExtra("TocMediaType", MediaTypes.SEIR);
                            startActivity(intent);
                        }
                    	// Last read reaches here only with two or more entries, and bookmarks only
                    	// with one or more, because the branches above handle the other cases.
                    	if(
                    		   CurItemText.equals( Res.getString(R.string.toc_all_page) ) 
                        	|| CurItemText.equals( Res.getString(R.string.lastread) )
                        	|| CurItemText.equals( Res.getString(R.string.toc_bookmark) ) 
                        	) 
                    	{
                            Intent intent = new Intent(ReadActivity.this, MainIndexActivity.class);
                            
                            // Only the all-books list is opened for a result, tagged
                            // FROM_MAIN_INDEX, so onActivityResult can subtract the unreads it
                            // cleared; the other two pass their list as the AddressList extra and
                            // start normally.
                            if( CurItemText.equals( Res.getString(R.string.toc_all_page) ) )
                            {
                                intent.putExtra("ListType", R.string.toc_all_page);
                                startActivityForResult(intent, ActivityResult.FROM_MAIN_INDEX.value());
                            }
                            else
                            {
                                if( CurItemText.equals( Res.getString(R.string.lastread) ) )
                                {
                                	intent.putExtra("ListType", R.string.lastread);
		                            intent.putExtra("AddressList", LastReadList);
                                }
                                if( CurItemText.equals( Res.getString(R.string.toc_bookmark) ) )
                                {
                                	intent.putExtra("ListType", R.string.toc_bookmark);
		                            intent.putExtra("AddressList", BookmarkList);
                                }
		                        startActivity(intent);
                            }
                    	}
                    	else if(CurItemText.equals( Res.getString(R.string.gotopart) ) ) // Goto
                    	{
                    		// The dialog is shown with the goto label as its fragment tag.
                    		DialogFragment GoToFragment = new GotoDialog();
            			    GoToFragment.show(getSupportFragmentManager(), getResources().getString(R.string.gotopart) );
                    	}
                    }
                }
            });
	}

	/**
	 * The result code is read as the number of unreads cleared. Android's RESULT_OK (-1) and
	 * RESULT_CANCELED (0) fail the positive check, so only a real count applies: with AllUnreads 5
	 * and a result of 2 it becomes 3, and invalidateViews redraws the badges.
	 */
	@Override
	protected void onActivityResult(int reqCode, int clearUnreads, Intent data) 
	{
	    super.onActivityResult(reqCode, clearUnreads, data);
	    if (reqCode == ActivityResult.FROM_MAIN_INDEX.value()) // Refresh the unread marks when some were cleared in the main index
	    	if(clearUnreads > 0)
	    		{
	    			App.AllUnreads -= clearUnreads;
	    			if(MainList != null)
						MainList.invalidateViews();
	    		}
	}

	@Override
	protected void onResume() 
	{
		// Both lists are rebuilt on every resume, so changes made in the page or list screens show
		// up when the user returns here.
		if(LastReadList != null) LastReadList.clear();
		LastReadList = App.GetSharedBookList(this, "Last", false);

		if(BookmarkList != null) BookmarkList.clear();
		BookmarkList = App.GetSharedBookList(this, "Mark", true); 
		
		// Redraws after reloading so that the grey state follows the new list sizes.
		super.onResume();
		if(MainList != null)
			MainList.invalidateViews();
	}
}

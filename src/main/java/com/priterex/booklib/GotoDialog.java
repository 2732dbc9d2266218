/*
 * Shows a dialog for jumping to a page: one spinner lists the titles of the main-list books, and a
 * second lists the chosen book's page numbers. Selecting a book refills the page spinner through
 * BookListSelectionChanged. Pressing Go copies the selected page into that book's BookInfoClass
 * and starts PageViewActivity with it as the BookInfo extra. When exactly one book exists, its
 * page list is filled at once and the book spinner and its label are removed from the layout.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GotoDialog extends DialogFragment{

	GlobalApp App;
	ArrayList<BookInfoClass> AddressList=null;
    View GoToView;
    
	@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			App=((MyActivity)getActivity()).getApp();
	    	// Loading the list also resets the app's NoBooks, AllUnreads and InvisibleBookList.
	    	// TitleList indexes match AddressList, so spinner positions map straight to books.
	    	AddressList=App.GetBookList((MyActivity)getActivity());
			String[] TitleList=new String[AddressList.size()];
			int i=0;
			for(i=0;i<AddressList.size();i++)
				TitleList[i]=AddressList.get(i).Title;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	
	    	LayoutInflater inflater = getActivity().getLayoutInflater();
	    	GoToView=inflater.inflate(R.layout.goto_page, null);
	    	
	    	Spinner BookList=(Spinner)GoToView.findViewById(R.id.goto_booklist);
	    	BookList.setAdapter(new ArrayAdapter<String>(getActivity(), 
	    			android.R.layout.simple_spinner_item, TitleList));
	    	BookList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> a, View v,
						int pos, long id) {
					try {
						BookListSelectionChanged(pos);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {}

			});
	        builder.setView(GoToView)
	               .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   Intent intent = new Intent(getActivity(), PageViewActivity.class);
		            		BookInfoClass BookInfo;
		                	// With one book the spinner was removed from the layout, so the only
		                	// book is used directly.
		                	if(AddressList.size()>1)
		                	{
		            		 	Spinner BookList=(Spinner)GoToView.findViewById(R.id.goto_booklist);
		            		 	int idx=BookList.getSelectedItemPosition();
		                		BookInfo=AddressList.get(idx);
		                	}
		                	else
		                		BookInfo=AddressList.get(0);
		                	Spinner PageListView=(Spinner)GoToView.findViewById(R.id.goto_pagelist);
		            		// The page spinner holds Integers, so the item's text parses back to
		            		// the page number.
		            		BookInfo.BookPageNo=Integer.parseInt(PageListView.getSelectedItem().toString());
		            		intent.putExtra("BookInfo", BookInfo);
		            		startActivity(intent);
	                   }
	               })
	               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       GotoDialog.this.dismiss();
	                   }
	               });
	        if(AddressList.size()==1)
	        {
	        	try {
					BookListSelectionChanged(0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        	((LinearLayout) GoToView).removeView(GoToView.findViewById(R.id.textView1));
	        	((LinearLayout) GoToView).removeView(BookList);
	        }
	        return builder.create();
	    }

		void BookListSelectionChanged(int pos) throws UnsupportedEncodingException
		{
			// FillPageNos runs before the loop reads PageNos; each page is prepended, so the
			// spinner shows the pages in the reverse of their PageNos order.
			BookInfoClass CurBookInfo=AddressList.get(pos);
    		CurBookInfo.FillPageNos((MyActivity) getActivity());
			ArrayList<Integer> PageList=new ArrayList<Integer>();
			for (int PageNo : CurBookInfo.PageNos) 
        		PageList.add(0,PageNo);
			Spinner PageListView=(Spinner)GoToView.findViewById(R.id.goto_pagelist);
        	PageListView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 
        			android.R.layout.simple_spinner_item, PageList));

		}


}

/*
 * Runs a text search over a list of books as an AsyncTask. doInBackground hands the query to
 * StartSearch, which first counts the pages of every book. It then reads each page, splits it into
 * short segments and matches each segment against a regex built by GetQueryPattern. A segment with
 * a match becomes a SearchResultClass entry, with the match wrapped in red font tags. Changes to
 * the activity's ResList, label and stop button are posted to the UI thread, while publishProgress
 * drives the progress bar and a page suffix on the label; the Context must be a SearchActivity.
 */
package com.priterex.booklib;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchClass extends AsyncTask<String, Integer, Long>
{
	ArrayList <BookInfoClass> BookInfoList = new ArrayList <BookInfoClass> ();
	int TotalPages = 0;
	/**
	 * -1 means search every page; any other value limits the search to that page number, and
	 * TotalPages is then forced to 1.
	 */
	int InputPageNo = -1;
	SearchActivity context;
	ProgressBar mProgress;
	String Query;
	TextView MessLabel;

	public SearchClass (Context TheContext, ArrayList <BookInfoClass> BookRecArray, int PageNo)
	{
		context = (SearchActivity) TheContext;
		mProgress = (ProgressBar) context.findViewById (R.id.progressBar); 
		MessLabel = (TextView) context.findViewById (R.id.labelTextView);
		InputPageNo = PageNo;
		// Keeps the caller's list reference, so the search fills PageNos in place on the same
		// BookInfoClass objects.
		BookInfoList = BookRecArray;
		if (InputPageNo != -1) TotalPages = 1;
	}

	void StartSearch (String Query)
	{
		try
		{
			mProgress.setProgress (0); mProgress.setMax (BookInfoList.size ());
			SearchResultClass TheRes;
			Pattern QueryPattern;
			Matcher M;
			String PageStr, PageTitle;
			BookInfoClass CurBookInfo;
			Integer PageNo;
	
			TotalPages = 0;
			// The first pass only prepares: it loads missing PageNos and sums page counts, and
			// publishProgress(-1) advances the bar once per book, matching the max of the book
			// count.
			for (int i = 0; i < BookInfoList.size () && !isCancelled (); i++)
			{
				CurBookInfo = BookInfoList.get (i);
	    		if (CurBookInfo.PageNos == null) CurBookInfo.FillPageNos (context);
				SetLabel (context.getResources ().getString (R.string.preparing) + " " + CurBookInfo.Title);
				publishProgress (-1);
				TotalPages += CurBookInfo.PageNos.length;
			}
			if (InputPageNo != -1) TotalPages = 1;
	
			this.Query = Query; 
			// The second pass reuses the bar with TotalPages as max, and onProgressUpdate adds one
			// for each published page.
			mProgress.setProgress (0); mProgress.setMax (TotalPages);
			ClearList ();
			// Compiled once per search; group 1 of the pattern holds the matched text used for
			// highlighting.
			QueryPattern = Pattern.compile (GetQueryPattern (Query));
			for (int i = 0; !isCancelled () && i < BookInfoList.size (); i++)
			{
				CurBookInfo = BookInfoList.get(i);
				SetLabel (CurBookInfo.Title);
	    		    			
				// Pages are walked from the last PageNos entry to the first, so results are added
				// in that order.
				for (int j = CurBookInfo.PageNos.length - 1; !isCancelled () && j >= 0; j--)
				{
					PageNo = CurBookInfo.PageNos [j];
					// In single-page mode other pages are skipped before their content is read.
					if (InputPageNo != -1 && InputPageNo != PageNo) continue;
					PageStr = CurBookInfo.GetPageContent (context, PageNo).Content;
		    		publishProgress (PageNo);
		    		// The title is taken from the whole page before splitting, because the split
		    		// pattern below removes tags.
		    		PageTitle = GetPageTitle (PageStr); 
		    		// Splits on CRLF, LF, any tag, one escaped character, '!' and ':', so
		    		// 'a:b<i>c' gives 'a', 'b' and 'c'.
		    		String [] Lines = PageStr.split ("(\r\n|" + "<.+?>|\n|" + "\\\u061f" + "|!|:)");
		    		for (int k = 0; k < Lines.length; k++)
		    		{
			    		// Segments shaped like name#name#digits#digits with optional @ suffixes,
			    		// such as 'x#y#3#7', are skipped as record lines.
			    		if (IsPageRec (Lines [k])) continue;
						M = QueryPattern.matcher (Lines [k]);
			    		// One result per segment however many matches it holds, with each match
			    		// adding its highlighting to the same line.
			    		TheRes = null;
			    		while (M.find ())
			    		{
							if (TheRes == null)
							{
								TheRes = new SearchResultClass ();
								TheRes.ResLine = Lines [k];
							}
							// Group 1 is the matched text, quoted and reused over the whole line,
							// so every occurrence of that exact spelling not yet wrapped is wrapped
							// in red font tags; U+200F is replaced by a space.
							TheRes.ResLine = TheRes.ResLine.replaceAll (Pattern.quote (M.group (1)) + "(?!</font>)", "<font color=red>" + "$0" + "</font>").replace (  '\u200f', ' ');
			    			TheRes.ResTitle = PageTitle;
			    		}

			    		if (TheRes != null)
			    		{
							TheRes.PageNo = PageNo;
							TheRes.BookInfo = CurBookInfo;
							AddToResList (TheRes);
			    		}
		    		}
	    		}
	    		
			}
		} catch (Exception E) { E.printStackTrace (); }
		// Runs after the try block, so the stop button gets its start label back whether the
		// search finished, was cancelled or threw.
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((MyButton) context.findViewById(R.id.StopBtn)).setText(R.string.start);
			}
		}
		);
	}
	
	boolean IsPageRec (String Line)
	{
		Pattern P;
		Matcher M;
		P = Pattern.compile ( "^([^#]+)#([^#]+)#(\\d+)#(\\d+)(@\\d+)?(@.+)?$");
		M = P.matcher (Line);
		return M.matches ();
	}
	
	String GetPageTitle (String Line)
	{
		// Returns the inner text of the first pb:Title element, allowing attributes after the tag
		// name, or an empty string when there is none.
		Pattern P = Pattern.compile ( "<pb:Title(.+?)?>(.+?)</pb:Title>");
		Matcher M = P.matcher (Line);
		return M.find () ? M.group (2) : "";
	}

	class SearchResultClass 
	{
		BookInfoClass BookInfo;
		int PageNo;
		int Pos, Len;
		String ResTitle;
		String ResLine;
	}
	
	
	/**
	 * Builds a regex where each query character may be followed by any run of marks in
	 * U+064B..U+065E, then widens letter variants. Characters other than letters and digits are
	 * escaped, so they match themselves.
	 */
	static String GetQueryPattern (String Word)
	{
		String ErPattern = "[\\u064b-\\u065e]*", Pattern = "";
		
		// For 'a.' this gives 'a' plus the mark class, then '\.' plus the mark class, so the dot
		// matches literally.
		for (int i = 0; i < Word.length (); i++) Pattern += (Character.isLetterOrDigit (Word.charAt (i)) ? "" : "\\") + Word.charAt (i) + ErPattern; 
		Pattern = GetNoSimilarPattern (Pattern);
		return "(" + Pattern + ")";
	}
	
	String GetNoErab (String Str)
	{
		return  Str.replaceAll ("[\\u064b-\\u065e]+", "");
	}

	/**
	 * Maps each variant to one base letter, the reverse of the widening in GetNoSimilarPattern, so
	 * text treated this way compares equal across variants.
	 */
	String GetNoSimilar (String Str)
	{
		return Str.replace ('\u0622', '\u0627').replace ('\u0625', '\u0627').replace ('\u0623', '\u0627').replace ('\u0626', '\u064a').replace ('\u06cc', '\u064a').replace ('\u0649', '\u064a').replace ('\u0624', '\u0648').replace ('\u0629', '\u0647').replace ('\u06a9', '\u0643');
	}
	
	static String GetNoSimilarPattern (String Str)
	{
	    return Str.replaceAll ("\u0622", "[\u0625\u0622\u0627\u0623]").replaceAll ("\u0625", "[\u0625\u0622\u0627\u0623]").replaceAll ("\u0623", "[\u0625\u0622\u0627\u0623]").replaceAll ("\u0627", "[\u0625\u0622\u0627\u0623]").replaceAll ("\u0626", "[\u064a\u0649\u06cc\u0626]").replaceAll ("\u06cc", "[\u064a\u0649\u06cc\u0626]").replaceAll ("\u0649", "[\u064a\u0649\u06cc\u0626]").replaceAll ("\u064a", "[\u064a\u0649\u06cc\u0626]").replaceAll ("\u0624", "[\u0648\u0624]").replaceAll("\u0648", "[\u0648\u0624]").replaceAll ("\u0629", "[\u0647\u0629]").replaceAll ("\u0647", "[\u0647\u0629]").replaceAll ("\u06a9", "[\u0643\u06a9]").replaceAll ("\u0643", "[\u0643\u06a9]");
	}
	
	String ClearAlamats (String Str)
	{
		// Every digit, underscore, whitespace, non-word character and U+0640 becomes a space, then
		// whitespace runs collapse to one space.
		return Str.replaceAll ("[\\W\\d\\s_\u0640]", " ").replaceAll ("\\s+", " ");
	}
	
	String ClearFormats (String Str)
	{
		// Replaces each tag with a space and collapses space runs, so 'a<b>c' becomes 'a c'.
		return Str.replaceAll ("<[^>]*>", " ").replaceAll (" +", " ");
	}
	
	void AddToResList (final SearchResultClass TheRes)
	{
	    // ResList and its adapter belong to the activity and are changed only on the UI thread;
	    // the result is final so the Runnable can capture it.
	    context.runOnUiThread (new Runnable ()
        {
            @Override
            public void run ()
            {
            	context.ResList.add (TheRes);
            	context.ListAdapter.notifyDataSetChanged ();
            }
        });
	}
	
	void SetLabel (final String Title)
	{
	    context.runOnUiThread (new Runnable ()
        {
            @Override
            public void run ()
            {
            	MessLabel.setText (Title);
            }
        });
	}
	
	void ClearList ()
	{
	    // Queued ahead of any AddToResList post from this search, so old results are gone before
	    // new ones arrive.
	    context.runOnUiThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                context.ResList.clear ();
            	context.ListAdapter.notifyDataSetChanged ();
            }
        });
	}

	@Override
	protected Long doInBackground (String... params)
	{
		// With no query argument nothing runs and the stop button keeps its label.
		if (params.length > 0) StartSearch (params [0]);
		return null;
	}
	
	@Override
	protected void onProgressUpdate (Integer... progress)
	{
		mProgress.incrementProgressBy (1);
		// The -1 from the preparing pass only advances the bar.
		if (progress [0] == -1) return;
		CharSequence Text = MessLabel.getText ();
		String PageStr = "(";
		// The label is the book title plus '(page)': 'Title' becomes 'Title(12)', then
		// 'Title(13)', because text from the first '(' is replaced.
		int Idx = Text.toString ().indexOf (PageStr);
		if (Idx == -1) MessLabel.setText (Text + PageStr + progress [0] + ")");
		else MessLabel.setText (Text.toString ().substring (0, Idx) + PageStr + progress [0] + ")");
	}
	
	@Override
	protected void onPostExecute (Long result)
	{
		// AsyncTask skips onPostExecute after a cancel, so the count appears only for a search
		// that ran to the end; the adds posted earlier are already queued ahead of it.
		SetLabel (context.getResources ().getString (R.string.no_res) + " " + context.ResList.size ());
	}
	
}

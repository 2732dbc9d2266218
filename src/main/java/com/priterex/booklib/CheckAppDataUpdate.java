/*
 * Checks whether the server has book-list data newer than the app's stored date and, if the user
 * agrees, writes that data into the local database. The constructor reads CurDate for this app key
 * from MyDBHelper. doInBackground asks for the BOOKLIST since CurDate and parses it into
 * RemoteBookList. onPostExecute prompts the user. A yes runs a nested AsyncTask that applies the
 * APPPAGES data through UpdateAppData, refreshes the MainPageActivity list and page numbers, then
 * shows success or an error. RemoteBookList and CurDate are shared between the check and the apply
 * step, and the prompt only appears after the check filled RemoteBookList.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.priterex.booklib.db.MyDBHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

class CheckAppDataUpdate extends CheckUpdate {

	Unreads ApplistUnreads;
	GlobalApp App;
	ProgressDialog pDlg;
	/**
	 * Stays null unless the check parsed at least one book. OnAlertYes is only reachable after
	 * that, so it can use the list's size.
	 */
	ArrayList<BookInfoClass> RemoteBookList= null;

	public CheckAppDataUpdate(MyActivity context) {
		ApplistUnreads= new Unreads();
		this.context= context;
		App= context.getApp();
		AppKey= App.getAppKey();
		MyDBHelper db= new MyDBHelper(context);
		// The stored date becomes the d parameter of both requests and is URL-encoded there.
		CurDate= db.GetAppDate(AppKey);
		db.close();
	}
	@Override
	protected Boolean doInBackground(String... params) {
	  Boolean b;
	 	try{
    	 String RemoteUrl= RemoteBaseUrl + "?p=" + AppKey +
    			 "&d=" + URLEncoder.encode(CurDate, "UTF-8") + 
    			 "&t=" + GlobalApp.UpdateRequestTypes.BOOKLIST;
    	 String BookNewTags= GetUrlGZipContent(RemoteUrl);
    	 // GetUrlGZipContent returns "" on any failure, so an empty body means a failed fetch or
    	 // nothing new, and either way no prompt.
    	 if ((BookNewTags == null) || BookNewTags.equals(""))
    		 b= false;
    	 else {
    	 	 RemoteBookList= App.GetBookList(BookNewTags);
    	 	 // A body that parses to an empty list also counts as no update.
    	 	 if (RemoteBookList.size()> 0)
    	 		 b= true;
    	 	 else
    	 		 b= false;
    	 }
	 	}catch(Exception e) {
	       // Failures are swallowed without logging and treated as no update.
	       b= false;
	    }         
	 	return b;            
	}
	
	@Override
    public void onPostExecute(Boolean Updated) {
		super.onPostExecute(Updated);

		// Unlike the APK check, a false result here makes no listener call.
		if (Updated)
			ShowAlert(R.string.UpdateInfoMessage);
	}

 	public void ShowAlert(int MessID) {
         
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
         
        alertDialogBuilder.setTitle(R.string.UpdateTitle);
 
        alertDialogBuilder.setMessage(MessID);
 
        alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	dialog.dismiss();
              }
        });

        alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                OnAlertYes();
           }
        });

        AlertDialog alert = alertDialogBuilder.create(); 
        alert.show();
 	}

	void OnAlertYes() {

		final String DlgMess= context.getResources().getString(R.string.downloading) + "...";

    	// An indeterminate, non-cancelable-by-code progress dialog. It is handed to the database
    	// helper together with its message text.
    	pDlg= ProgressDialog.show(context, "", DlgMess, true);

        new AsyncTask<Integer, Integer, Integer>() {

        	@Override
        	protected Integer doInBackground(Integer... params) {
        		MyDBHelper db= new MyDBHelper(context);
        		db.pDlg= pDlg;
        		db.DlgMess= DlgMess;
        		try{
        			String RemoteUrl= RemoteBaseUrl + "?p=" + AppKey +
        					"&d=" + URLEncoder.encode(CurDate, "UTF-8") +
        					"&t=" + GlobalApp.UpdateRequestTypes.APPPAGES;
        			// The helper gets the remote book list plus the APPPAGES URL, and its return
        			// value replaces the empty Unreads made in the constructor.
        			ApplistUnreads=  db.UpdateAppData(AppKey, RemoteBookList, RemoteUrl);
					((MainPageActivity)context).FillBookList();
					((MainPageActivity)context).bookCounter= 1;
					((MainPageActivity)context).UpdatePageNos(pDlg, RemoteBookList, RemoteBookList.size());

        		} catch (Exception e){
        			// -1 is the failure signal that onPostExecute checks. Any other value counts
        			// as success.
        			db.TotalUpdateBytes= -1;
				}
        		db.close();
        		return db.TotalUpdateBytes;
        	}

        	protected void onPostExecute(Integer TotalUpdateBytes){
        		// The progress dialog closes before either result dialog is shown.
        		pDlg.dismiss();
        			
        		if (TotalUpdateBytes== -1){
        			new AlertDialog.Builder(context).setCancelable(false)
        			.setTitle(R.string.error)
        			.setMessage(R.string.db_update_error)
        			.setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}
        			}).show();

        		}
        		else {
					// The listener hears only of success. Errors and a declined prompt make no
					// listener call.
					if (TheListener!= null)
						TheListener.Update(true);
					new AlertDialog.Builder(context).setCancelable(false)
					.setMessage(R.string.update_success)
					.setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
        		}
        	}
        }.execute();
	}
}

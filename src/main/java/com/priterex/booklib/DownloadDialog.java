/*
 * A progress dialog that downloads a list of DownloadStruct entries one after another through the
 * system DownloadManager, polling progress with a Timer. show() starts the first entry. When a
 * poll sees downloaded bytes equal total bytes, it records the result and calls nextdownload on
 * the UI thread. nextdownload either advances CurDownloadIndex or, after the last entry, dismisses
 * the dialog and passes the whole list to the completion listener. Entries whose file already
 * exists are skipped unless IsApp is set, in which case the file is deleted and downloaded again.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadDialog extends ProgressDialog {
	
	/**
	 * Processed in list order, and each entry's Downloaded flag is set as its download ends.
	 */
	ArrayList<DownloadStruct> DA;
	DownloadCompletedListener downloadCompletedListener;
	private DownloadManager dm;
	MyActivity PageContext;
	/**
	 * The DownloadManager id of the current entry, set back to 0 after a cancel.
	 */
	long QueueID= 0;
	Timer myTimer= null;
	int CurDownloadIndex= 0;
	/**
	 * Only the single-entry constructor copies this from the entry. The list constructor leaves it
	 * false, so existing files in a list are always skipped.
	 */
	boolean IsApp= false;

	public interface DownloadCompletedListener{
		public void DownloadCompleted(ArrayList<DownloadStruct> dA);
	}

	public DownloadDialog(MyActivity context, DownloadStruct DS){
		super(context);
		PageContext= context;
		DA= new ArrayList<DownloadStruct>();
		DA.add(DS);
		IsApp= DS.IsApp;
		Init();
	}
	
	public DownloadDialog(MyActivity context, ArrayList<DownloadStruct> DA) {
		super(context);
		PageContext= context;
		this.DA= DA;
		Init();
	}

	/**
	 * Set this before show(), since nextdownload calls the listener directly when the list ends.
	 */
	void SetOnDownloadCompletedListener(DownloadCompletedListener dcl) {
		downloadCompletedListener= dcl;
	}

	void Init(){
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgress(0);
		// Max starts at 100 and is replaced by the byte total once a poll reports a positive size.
		setMax(100);
		setCanceledOnTouchOutside(false);
	}

	
	@Override
	public void show() {
		super.show();
		// Showing the dialog is what starts the first download.
		startdownload();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

    @Override	              
    public void onBackPressed() {
        // No closes only this progress dialog, leaving the download and timer running. Yes stops
        // the timer, removes the queued download and closes, without calling the completion
        // listener. Cancel just closes the question.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.sure_canceldownload);
        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int id) {
	       		dialog.dismiss();
	       		dismiss();
	       	}
        });
    	builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	myTimer.cancel();
	        	myTimer= null;
	        	dm.remove(QueueID);
	        	QueueID= 0;
	        	dialog.dismiss();
	        	dismiss();
	        }
    	});
        builder.setNeutralButton(R.string.cancel,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int id) {
	            dialog.dismiss();
	       }
        });
        AlertDialog alert = builder.create(); 
        alert.show();
   }

    
 	public void nextdownload() {
 		// With three entries, index 2 satisfies 2 >= 3 - 1, so the list is finished.
 		if (CurDownloadIndex>= (DA.size()- 1)) {
			dismiss();
	        downloadCompletedListener.DownloadCompleted(DA);
 		}
	   	else { 
	   		++CurDownloadIndex;
	   		startdownload();
	   	}
	}

	public void startdownload() {
		
		String Title= DA.get(CurDownloadIndex).Title;
		// Progress, message and title are reset for each entry.
		setProgress(0);
		setMessage(getContext().getResources().getString(R.string.downloading) + " " + Title + "...");
		setTitle(Title);
    	Uri downloadUri = Uri.parse(DA.get(CurDownloadIndex).Url);
    	
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        String RootPath= DA.get(CurDownloadIndex).FilePath;

        // The target directory is created under external storage if it is missing.
        File TheDir= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + RootPath);
        if (!TheDir.exists())
        	TheDir.mkdirs();
    	
        File TheFile= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + RootPath + "/" + DA.get(CurDownloadIndex).FileName);
        if (TheFile.exists()) {
        	// A skipped entry keeps its Downloaded flag unchanged and moves straight on to the
        	// next entry.
        	if (!IsApp) {
        		nextdownload();
            	return;
        	}
        	else // just apk
        		TheFile.delete();
        }

    	request.setDestinationUri(Uri.fromFile(TheFile)).setTitle(Title).setDescription("");
        dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        QueueID = dm.enqueue(request);

        // monitoring download progress
    	myTimer= new Timer();
    	// Polls every 100 ms, starting at once, on the timer's own thread.
    	myTimer.schedule(new TimerTask() {
			public void run() {
        	try {         			
    			DownloadManager.Query q = new DownloadManager.Query();
    			q.setFilterById(QueueID);
    			Cursor c = dm.query(q);
    			// A download that failed, or that the system removed, ends as not downloaded.
    			boolean Failed= !c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
    			int bytes_downloaded = Failed ? 0 : c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    			int bytes_total = Failed ? 0 : c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    			c.close();
    			// A finished download, for example 512000 of 512000, ends here, and so does a
    			// failure, whose zeroed counts make 0 equal 0.
    			if (bytes_downloaded == bytes_total){
    				myTimer.cancel();
    				myTimer= null;
    				// Downloaded is true only when the system reported no failure.
    				DA.get(CurDownloadIndex).Downloaded= !Failed;
    				setProgress(bytes_downloaded);
    				// The next download sets the dialog's views, so it starts on the UI thread.
    				PageContext.runOnUiThread(new Runnable() {
    					public void run() {
    						nextdownload();
    					}
    				});
    			}
    			else {
    				// Only a positive total replaces the max. Otherwise the current max is kept
    				// while progress updates.
    				if (bytes_total > 0)
    					setMax(bytes_total);
    				setProgress(bytes_downloaded);    	        			
    			}
        	}catch (Exception Ex) {
        	    Ex.printStackTrace();
        	}
			}
		}, 0, 100);
    			
    }
}

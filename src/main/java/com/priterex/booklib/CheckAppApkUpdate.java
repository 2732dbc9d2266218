/*
 * Checks in the background whether the server offers a higher version code than the installed app
 * and, if so, offers to download and install the new APK. doInBackground fetches the remote
 * version code with the inherited GetUrlGZipContent and compares it with the local one.
 * onPostExecute runs on the UI thread and shows the yes/no alert. A yes hands one DownloadStruct
 * to DownloadDialog, whose completion callback opens the package installer and finishes the
 * activity. No newer version, a no answer or a failed download reports false to TheListener when
 * one is set.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class CheckAppApkUpdate extends CheckUpdate {

	AppInfoClass RemoteAppInfo;

	public CheckAppApkUpdate(MyActivity myActivity, String tAppKey) {
		context= myActivity;
	    AppKey= tAppKey;
	}
	@Override
	protected Boolean doInBackground(String... params) {
	    Boolean b;
	 	try{
	    	 int LocalVerCode= GlobalApp.getAppVerCode(context);
	    	 // The query is base URL plus "?p=<key>&t=<type>", and the VERCODE type asks only for
	    	 // the version code.
	    	 String RemoteUrl= RemoteBaseUrl + "?p=" + AppKey + "&t=" + GlobalApp.UpdateRequestTypes.VERCODE;
	    	 // GetUrlGZipContent appends "\r\n" to every line, so a body "57" arrives as "57\r\n"
	    	 // and trims to "57". A failed fetch returns "", and parseInt then throws, which lands
	    	 // in the catch.
	    	 String strVerCode= GetUrlGZipContent(RemoteUrl).trim();
	    	 int RemoteVerCode= Integer.parseInt(strVerCode);

	    	 b= false;
	    	 // Strictly greater: an equal remote code, such as 57 against 57, offers no update.
	    	 if (RemoteVerCode> LocalVerCode)
	    		b= true;

	 	}catch(Exception e) {
	       e.printStackTrace();
	       b= false;
	    }         
	 	return b;            
	}
	
	@Override
    public void onPostExecute(Boolean Updated) {
		super.onPostExecute(Updated);

		if (Updated)
			ShowAlert(R.string.UpdateAppMessage);
		else if (TheListener!= null)
			TheListener.Update(false);
	}

	void OnAlertYes() {

		// FilePath is relative to external storage and ends in a slash because the installer path
		// joins it directly to FileName.
		String APKPath= AppKey + "/app/";
		String FileName= AppKey + ".apk";
		String WebUrl= "https://www.updates.example/android/link/?p=" + AppKey + "/" + AppKey + ".apk";

		// ListIdx is -1 and IsApp is true, so DownloadDialog deletes an existing copy of the APK
		// instead of skipping it.
		DownloadStruct DS= new DownloadStruct(context.getResources().getString(R.string.AppUpdateTitle), -1, APKPath, FileName, WebUrl, true);

		DownloadDialog barProgressDialog= new DownloadDialog(context, DS);
		barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
			@Override
			public void DownloadCompleted(ArrayList<DownloadStruct> dA) {
				// The dialog was built with a single entry, so index 0 is the APK.
				DownloadStruct DS= dA.get(0);
				if (DS.Downloaded) {
	        	    // The APK MIME type makes ACTION_VIEW open the package installer on the
	        	    // downloaded file.
	        	    Intent SetupIntent= new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DS.FilePath + DS.FileName)), "application/vnd.android.package-archive");	                                
	        	    context.startActivity(SetupIntent);
	        	    context.finish();
				}
				else if (TheListener!= null)
					TheListener.Update(false);
			}
		});
		barProgressDialog.show();
	}
	
	public void ShowAlert(int MessID) {
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
         
        alertDialogBuilder.setTitle(R.string.UpdateTitle);
 
        alertDialogBuilder.setMessage(MessID);
 
        alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // The question closes first, then the download dialog opens.
                dialog.dismiss();
                OnAlertYes();
           }
        });
 
        alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	dialog.dismiss();
               if (TheListener!= null)
            	TheListener.Update(false);
            }
        });
       
       AlertDialog alert = alertDialogBuilder.create(); 
       alert.show();

	}
}

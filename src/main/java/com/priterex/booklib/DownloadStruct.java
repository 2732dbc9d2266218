/*
 * One download job: its title, URL, target folder and file name relative to external storage,
 * whether it is the app's APK, and the Downloaded flag that DownloadDialog sets.
 */
package com.priterex.booklib;

class DownloadStruct {
	String Title;
	int ListIdx;
	String Url;
	String FilePath;
	String FileName;
	boolean Downloaded= false;
	boolean IsApp= false;
	
	DownloadStruct(String Title, int ListIdx, String FilePath, String FileName, String Url, boolean IsApp) {
		this.Title= Title;
 	   	this.ListIdx= ListIdx;
 	   	this.FilePath= FilePath;
 	   	this.FileName= FileName;
 	   	this.Url= Url;
 	   	this.IsApp= IsApp;
	}
}

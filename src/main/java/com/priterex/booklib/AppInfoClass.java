/*
 * Holds one downloadable app's description, read from a pb:App XML element, and works out how that
 * app stands on the device. Both constructors get a parser, from a URL or from a tag string, and
 * pass it to GetParserData. FillApkStates then combines two checks: whether the package is
 * installed, and whether a downloaded APK exists at the expected path. It calls the version checks
 * against VersionCode, which also load AppIcon as a side effect. It stores the resulting State and
 * IconID and returns that icon resource.
 */
package com.priterex.booklib;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AppInfoClass implements Serializable{

	private static final long serialVersionUID = 1L;
	String Size;
	String PackagePath; 			
	String MainPath; 			
	int VersionCode; 			
	String VersionName; 			
	String IconUrl; 			
	String Title; 			
	String Key; 			
	String ApkName; 			
	String Date; 			
	PageContentClass.ApkState State; 			
	Drawable AppIcon;
	int IconID;
	
	AppInfoClass(URL Url) throws XmlPullParserException, IOException{
		XmlPullParser parser = CheckUpdate.GetParser(Url);
		GetParserData(parser);
	}
	AppInfoClass(String TagStr) throws XmlPullParserException, IOException{
		XmlPullParser parser = PageContentClass.GetParser(TagStr);
		GetParserData(parser);
	}
	/**
	 * Leaves every field at its default when the parser is not on a pb:App element; a missing or
	 * non-numeric versioncode attribute makes Integer.parseInt throw NumberFormatException.
	 */
	void GetParserData(XmlPullParser parser){
		if (parser.getName().equals("pb:App")) {
			this.Size = parser.getAttributeValue("", "size");
			this.PackagePath = parser.getAttributeValue("", "packagepath");
			this.MainPath = parser.getAttributeValue("", "mainpath");
			this.VersionCode = Integer.parseInt(parser.getAttributeValue("", "versioncode"));
			this.VersionName = parser.getAttributeValue("", "versionname");
			this.IconUrl = parser.getAttributeValue("", "iconurl");
			this.Title = parser.getAttributeValue("", "title");
			this.Key = parser.getAttributeValue("", "key");
			this.ApkName = parser.getAttributeValue("", "apkname");
			this.Date = parser.getAttributeValue("", "Date");
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which gives
	 * the false result; on success the installed app's icon is cached in AppIcon.
	 */
	boolean IsInstalledApp(MyActivity PageContext) {
        PackageManager pm = PageContext.getPackageManager();

        boolean app_installed = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(PackagePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
            	app_installed = true;
            	this.AppIcon = pm.getApplicationIcon(PackagePath);
            }
        } catch (PackageManager.NameNotFoundException e) {
        	app_installed = false;
        }
    	return app_installed;
	}

	boolean IsLastInstalledApp(MyActivity PageContext) {
        PackageManager pm = PageContext.getPackageManager();

        boolean app_installed;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(PackagePath, PackageManager.GET_ACTIVITIES);
            app_installed = false;
            if (packageInfo != null) {
            	// An installed app counts as current only when its version is at least the
            	// described one, e.g. installed 5 against VersionCode 7 gives false.
            	app_installed = packageInfo.versionCode >= this.VersionCode;
            	this.AppIcon = pm.getApplicationIcon(PackagePath);
            }
        } catch (PackageManager.NameNotFoundException e) {
        	app_installed = false;
        }
    	return app_installed;
	}

	void FillAppIcon(PackageInfo packageInfo, String LocalFilePath, PackageManager pm){
        final ApplicationInfo appInfo = packageInfo.applicationInfo;

        // Pointing the application info at the archive path lets loadIcon read the icon from the
        // APK file rather than from an installed package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            appInfo.sourceDir = LocalFilePath;
            appInfo.publicSourceDir = LocalFilePath;
        }
        AppIcon = packageInfo.applicationInfo.loadIcon(pm);
	}
	
	boolean IsLastApkFile(MyActivity PageContext, String LocalFilePath) {
        PackageManager pm = PageContext.getPackageManager();

        PackageInfo packageInfo = pm.getPackageArchiveInfo(LocalFilePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) FillAppIcon(packageInfo, LocalFilePath, pm);
    	// A null result means the file could not be read as a package archive, so it counts as not
    	// current.
    	return packageInfo != null && packageInfo.versionCode>=this.VersionCode;
	}

	int FillApkStates(MyActivity PageContext){
		// Expected path is external storage, then the app key, then app, then ApkName, as downloaded.
		String LocalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+PageContext.getApp().getAppKey()+"/app/"+ApkName;
		boolean IsInstalledApp = IsInstalledApp(PageContext);
		boolean DownloadedFileExists = new File(LocalFilePath).exists();
		// Not installed gives NOTDOWNLOADED without a file and NOTINSTALLED with one. Installed
		// apps are judged by the installed version when no file exists and by the file's version
		// when one does, e.g. installed with a file of version 6 against VersionCode 7 gives
		// NEEDUPGRADE and the download icon.
		if (!IsInstalledApp){
			if (!DownloadedFileExists){
				State = PageContentClass.ApkState.NOTDOWNLOADED;
				IconID = R.drawable.download;
			}
			else{
				State = PageContentClass.ApkState.NOTINSTALLED;
				IconID = R.drawable.run;
			}
		}
		else{
			if (!DownloadedFileExists){
				boolean IsLastInstalledApp = IsLastInstalledApp(PageContext);
				if (IsLastInstalledApp){
					State = PageContentClass.ApkState.UPTODATE;
					IconID = R.drawable.run;
				}
				else{
					State = PageContentClass.ApkState.NEEDUPGRADE;
					IconID = R.drawable.download;
				}
			}
			else{
				boolean IsLastApk = IsLastApkFile(PageContext, LocalFilePath);
				if (IsLastApk){
					State = PageContentClass.ApkState.UPTODATE;
					IconID = R.drawable.run;
				}
				else{
					State = PageContentClass.ApkState.NEEDUPGRADE;
					IconID = R.drawable.download;
				}
			}
		}
		return IconID;
	}
}

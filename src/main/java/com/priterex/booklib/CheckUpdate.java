/*
 * Abstract AsyncTask base for update checks. It holds the state its subclasses share: the
 * activity, app key, server base URL, current date and result listener. It also supplies helpers
 * that read server content. Subclasses implement doInBackground to return whether an update exists
 * and report outcomes through TheListener.
 */
package com.priterex.booklib;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CheckUpdate extends AsyncTask<String, Void, Boolean> {

	Date NewDate;
	String AppKey;
	MyActivity context;

	String RemoteBaseUrl= "https://www.updates.example/android/update/";
	
	/**
	 * Empty unless a subclass sets it, as the data check does from the database.
	 */
	String CurDate= "";

	protected MyUpdateListener TheListener;

	void SetOnUpdateListener(MyUpdateListener Listener){
       this.TheListener= Listener;
    }

	/**
	 * Receives false for no update, a declined prompt or a failure, and true for a completed data
	 * update.
	 */
	public interface MyUpdateListener{
		public void Update(boolean succeeded);
	}

	/**
	 * Namespace processing is off. The null encoding lets the parser choose, and the connection
	 * stream is left open for the caller to parse.
	 */
	public static XmlPullParser GetParser(URL Url) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    parser.setInput(Url.openConnection().getInputStream(), null);
	    return parser;
	}

	/**
	 * Decompresses the gzip response, decodes it as windows-1256 and joins the lines, ending each
	 * with "\r\n", so even a one-line body gets a trailing line break. Returns "" on any failure
	 * and never null.
	 */
	public String GetUrlGZipContent(String RemoteUrl){
		String s;
		InputStream IS= null;
		try{
			URL AppUrl = new URL(RemoteUrl);
			IS= AppUrl.openStream();
		    GZIPInputStream gs = new GZIPInputStream(IS);
			BufferedReader BR= new BufferedReader(new InputStreamReader(gs, "windows-1256"));
			String Line;
			s= "";
			while ((Line= BR.readLine()) != null)
				s+= Line + "\r\n";
			BR.close();
		    gs.close();
			IS.close();
		} catch (Exception e){
			s= "";
			// On failure only the raw stream is closed, and errors from that close are ignored.
			try { if (IS!= null) IS.close(); } catch (IOException e1) {}
		}
		return s;
	}
	
	@Override
	protected abstract Boolean doInBackground(String... params);
}

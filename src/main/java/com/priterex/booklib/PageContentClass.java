/*
 * Parses one page's raw text. The constructor strips the first <pb:Audio .../> and <pb:App .../>
 * tags out of the content into AudioInfo and AppInfo, and uses the title as the content when
 * nothing else remains. GetParser turns one such tag into an XML pull parser positioned on its
 * start tag, and the info classes read their attributes from it.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PageContentClass implements Serializable{
	private static final long serialVersionUID = 1L;
	int ParID;
	int PageNo;
	float Ver=0;
	String Title;
	String Content;
	AudioInfoClass AudioInfo=null;
	AppInfoClass AppInfo=null;
	PageContentClass(Activity context,String Pagetitle,String PageStr,int PageNo) throws XmlPullParserException, IOException
	{
		this.Title = Pagetitle;
		this.Content = PageStr;
		Content=FillAudio(Content);
		Content=FillApp(Content);
		// A page made only of media tags would otherwise be empty, so it shows its title.
		if (Content.trim().equals("")) Content=Title;
		this.PageNo = PageNo;
	}
	
	String FillAudio(String PageStr)
	{
		// The lazy group ends at the first "/>", and only the first match is parsed. replace then
		// removes every copy of that exact tag text.
		Pattern P= Pattern.compile("<pb:Audio(.+?)/>");
    	Matcher M = P.matcher(PageStr);
		
		if (M.find())
		{
			try {
				AudioInfo=new AudioInfoClass(M.group(0));
			} catch (Exception e) {
				// If the tag fails to parse, AudioInfo stays null, but the tag is still removed
				// from the content.
				e.printStackTrace();
			}
			PageStr=PageStr.replace(M.group(0),"");
		}	
		return PageStr.trim();
	}
	
	String FillApp(String PageStr)
	{
		Pattern P= Pattern.compile("<pb:App(.+?)/>");
    	Matcher M = P.matcher(PageStr);
		
		if (M.find())
		{
			try {
				// A parse failure is ignored silently, which leaves AppInfo null.
				AppInfo=new AppInfoClass(M.group(0));
			} catch (Exception e) {
			}
			PageStr=PageStr.replace(M.group(0),"");
		}
		return PageStr.trim();
	}

	public static XmlPullParser GetParser(String TagStr) throws XmlPullParserException, IOException
	{
	 XmlPullParser parser=Xml.newPullParser();
     parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
     // Every '&' is escaped so that raw ampersands, for example in URLs, don't break the XML.
     // nextTag leaves the parser on the tag's start element.
     StringReader in = new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+TagStr.replaceAll("&","&amp;"));
     parser.setInput(in);
     parser.nextTag();
	 return parser;
	}
	
	enum ApkState
	{
		NOTDOWNLOADED,
		NOTINSTALLED,
		NEEDUPGRADE,
		UPTODATE,
	}
	
	class AudioInfoClass implements Serializable
	{
		private static final long serialVersionUID = 1L;
		float Size=0;
		long QueueID=0;
		String Url, Len;
		AudioInfoClass(String TagStr) throws XmlPullParserException, IOException
		{
			XmlPullParser parser=GetParser(TagStr);
			// A tag with any other name leaves every field at its default.
			if (parser.getName().equals("pb:Audio")) {
				Url = parser.getAttributeValue("", "url");
				// A missing size attribute makes parseFloat throw, and FillAudio catches this and
				// leaves AudioInfo null.
				Size =Float.parseFloat(parser.getAttributeValue("", "size"));
				Len = parser.getAttributeValue("", "len");
			}
			
		}
	}	

	class VideoInfoClass implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String Url, Size, Len;
	}	
}

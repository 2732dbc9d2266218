/*
 * Converts strings to and from gzip-compressed byte arrays. Both directions use the windows-1256
 * charset, so text that survives compression comes back as the same string.
 */
package com.priterex.booklib.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

public class Compress {
	static public byte[] compress(String val)
	{
		// Null or empty input gives null instead of an empty gzip stream, so callers storing the
		// result write a null column.
		if (val==null || val.equals("")) return null;
		byte[] Res=null;
		ByteArrayOutputStream baos=null;
		try
		{
			baos = new ByteArrayOutputStream();
			
			byte[] compressMe = val.getBytes("windows-1256");

			// The input length is passed as the gzip buffer size, so short strings get small
			// buffers.
			GZIPOutputStream zos = new GZIPOutputStream(baos, compressMe.length);
			
			zos.write(compressMe, 0, compressMe.length);
			
			baos.close();
			zos.close();
			
		}
		catch(Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (baos!=null) Res=baos.toByteArray();
		return Res;
	}
	
	public static String deCompress(byte[] compressed) {
		
		String data=null;
		
	    // Null input makes the ByteArrayInputStream constructor throw, and the outer catch returns
	    // null. A missing gzip header fails the same way.
	    try {
	        InputStream is = new ByteArrayInputStream(compressed);
	        GZIPInputStream zis = new GZIPInputStream(is);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // The body is inflated in 6000-byte blocks until read returns -1.
	        byte[] tempBytes = new byte[6000];
	        int numBytesRead = 0;
	        try {
		    	while ((numBytesRead = zis.read(tempBytes, 0, tempBytes.length)) != -1) {
		    		baos.write(tempBytes, 0, numBytesRead);
		    	}
	        } catch (ZipException ze) {ze.printStackTrace(); return data;}
        
	    	data=baos.toString("windows-1256");
	    
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return data;
	}
}

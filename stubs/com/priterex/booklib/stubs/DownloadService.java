/*
 * Stand-in for the phone's download service (a device part, not rebuilt): a Robolectric shadow of
 * android.app.DownloadManager, registered for every run in src/test/resources/robolectric.properties.
 * enqueue fetches the request's URI over HTTPS on a thread of its own, through the JVM's proxy
 * settings (so the stubs/ server answers), into the request's destination file. query answers,
 * for the queued id, its status (running, successful or failed), the bytes so far and the total
 * size, -1 until it is known; a failed fetch leaves no file and stays at 0 of -1. remove forgets
 * the id; a fetch still running then stops and deletes its file.
 */
package com.priterex.booklib.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadService {
	/** One queued download: its status, its bytes so far, and its total size, -1 until it is known. */
	static class Download {
		volatile int Status = DownloadManager.STATUS_RUNNING;
		volatile long Bytes = 0;
		volatile long Total = -1;
	}

	final Map<Long, Download> Downloads = new ConcurrentHashMap<Long, Download>();
	long LastID = 0;

	@Implementation
	protected long enqueue(DownloadManager.Request Request) {
		final long ID = ++LastID;
		final Download D = new Download();
		Downloads.put(ID, D);
		final Uri From = ReflectionHelpers.getField(Request, "mUri");
		final File To = new File(((Uri) ReflectionHelpers.getField(Request, "mDestinationUri")).getPath());
		new Thread(() -> Fetch(ID, D, From, To)).start();
		return ID;
	}

	void Fetch(long ID, Download D, Uri From, File To) {
		try {
			HttpURLConnection Con = (HttpURLConnection) new URL(From.toString()).openConnection();
			if (Con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + Con.getResponseCode());
			try (InputStream In = Con.getInputStream(); OutputStream Out = new FileOutputStream(To)) {
				D.Total = Con.getContentLengthLong();
				byte[] Buf = new byte[8192];
				for (int n; (n = In.read(Buf)) != -1; ) {
					if (!Downloads.containsKey(ID)) throw new IOException("removed");
					Out.write(Buf, 0, n);
					D.Bytes += n;
				}
			}
			// Without a length in the answer, the size is known when the file is whole.
			D.Total = D.Bytes;
			D.Status = DownloadManager.STATUS_SUCCESSFUL;
		} catch (IOException e) {
			To.delete();
			D.Total = -1;
			D.Bytes = 0;
			D.Status = DownloadManager.STATUS_FAILED;
		}
	}

	@Implementation
	protected Cursor query(DownloadManager.Query Query) {
		// Only these three columns. A Query with no ids fails here, while Android's
		// DownloadManager returns every download.
		MatrixCursor C = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
		for (long ID : (long[]) ReflectionHelpers.getField(Query, "mIds")) {
			Download D = Downloads.get(ID);
			if (D != null) C.addRow(new Object[] {D.Status, D.Bytes, D.Total});
		}
		return C;
	}

	/**
	 * Android also deletes a finished download's file. Here only a running fetch's file is
	 * deleted.
	 */
	@Implementation
	protected int remove(long... IDs) {
		int Removed = 0;
		for (long ID : IDs)
			if (Downloads.remove(ID) != null) Removed++;
		return Removed;
	}
}

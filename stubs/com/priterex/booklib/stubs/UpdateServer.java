/*
 * Stand-in for the app's update and download server, which can't be had here. It answers the
 * requests the app makes, computed from the plain data files of a folder (stubs/data):
 *   /android/update/?p=KEY&t=5         KEY/version.txt, the newest version code
 *   /android/update/?p=KEY&t=3&d=DATE  the <pb:Book .../> lines of KEY/books.txt dated after DATE
 *   /android/update/?p=KEY&t=4&d=DATE  the <pb:Page .../> lines of KEY/pages.txt dated after DATE,
 *                                      each with the text lines that follow it
 * (gzip-compressed windows-1256 text), and /android/link/?p=PATH, the file at PATH.
 * The JVM settings http.proxyHost and http.proxyPort point the app's fixed host names at it.
 */
package com.priterex.booklib.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
	static final Pattern DATE = Pattern.compile(" Date=\"([^\"]*)\"");
	final File DataDir;
	HttpServer Server;

	public UpdateServer(File DataDir) {
		this.DataDir = DataDir;
	}

	/** Starts on a free port of this machine and returns the port. */
	public int start() throws IOException {
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.createContext("/android/update/", this::Update);
		Server.createContext("/android/link/", this::Link);
		Server.start();
		return Server.getAddress().getPort();
	}

	public void stop() {
		Server.stop(0);
	}

	/** Starts the server and points this JVM's HTTP at it. */
	public static UpdateServer startAsProxy(File DataDir) throws IOException {
		UpdateServer S = new UpdateServer(DataDir);
		int Port = S.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Port));
		return S;
	}

	static Map<String, String> Query(HttpExchange ex) {
		Map<String, String> Q = new HashMap<String, String>();
		String Raw = ex.getRequestURI().getRawQuery();
		if (Raw != null)
			for (String Pair : Raw.split("&")) {
				int i = Pair.indexOf('=');
				if (i > 0) Q.put(Pair.substring(0, i), URLDecoder.decode(Pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return Q;
	}

	void Update(HttpExchange ex) throws IOException {
		Map<String, String> Q = Query(ex);
		File KeyDir = new File(DataDir, Q.getOrDefault("p", ""));
		String Type = Q.getOrDefault("t", ""), Since = Q.getOrDefault("d", "");
		StringBuilder Answer = new StringBuilder();
		if (Type.equals("5"))
			Answer.append(Read(new File(KeyDir, "version.txt")).get(0).trim());
		else if (Type.equals("3") || Type.equals("4")) {
			String Tag = Type.equals("3") ? "<pb:Book " : "<pb:Page ";
			boolean Newer = false;
			for (String Line : Read(new File(KeyDir, Type.equals("3") ? "books.txt" : "pages.txt"))) {
				// A tag line starts a record, kept when dated after Since; text lines follow it.
				if (Line.startsWith(Tag)) {
					Matcher M = DATE.matcher(Line);
					Newer = M.find() && M.group(1).compareTo(Since) > 0;
				}
				if (Newer) Answer.append(Line).append("\r\n");
			}
		}
		else {
			Send(ex, 400, new byte[0]);
			return;
		}
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		GZIPOutputStream Zip = new GZIPOutputStream(Bytes);
		Zip.write(Answer.toString().getBytes("windows-1256"));
		Zip.close();
		Send(ex, 200, Bytes.toByteArray());
	}

	void Link(HttpExchange ex) throws IOException {
		File F = new File(DataDir, Query(ex).getOrDefault("p", ""));
		if (F.isFile() && F.getCanonicalPath().startsWith(DataDir.getCanonicalPath()))
			Send(ex, 200, Files.readAllBytes(F.toPath()));
		else
			Send(ex, 404, new byte[0]);
	}

	static List<String> Read(File F) throws IOException {
		return Files.readAllLines(F.toPath(), StandardCharsets.UTF_8);
	}

	static void Send(HttpExchange ex, int Code, byte[] Body) throws IOException {
		ex.sendResponseHeaders(Code, Body.length == 0 ? -1 : Body.length);
		OutputStream OS = ex.getResponseBody();
		OS.write(Body);
		OS.close();
	}
}

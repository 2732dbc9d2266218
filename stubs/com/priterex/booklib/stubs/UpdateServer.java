/*
 * Stand-in for the app's update and download server, which can't be had here. It answers the
 * requests the app makes, computed from the plain data files of a folder (stubs/data):
 *   /android/update/?p=KEY&t=5         KEY/version.txt, the newest version code
 *   /android/update/?p=KEY&t=3&d=DATE  the <pb:Book .../> lines of KEY/books.txt dated after DATE
 *   /android/update/?p=KEY&t=4&d=DATE  the <pb:Page .../> lines of KEY/pages.txt dated after DATE,
 *                                      each with the text lines that follow it
 * (gzip-compressed windows-1256 text), and /android/link/?p=PATH, the file at PATH.
 * It answers over HTTPS, as the app asks. The JVM settings https.proxyHost and https.proxyPort
 * point the app's fixed host names at it: a small tunnel takes each CONNECT and joins it to the
 * server. Its certificate, made by the JDK's keytool for those host names when the first server
 * starts, is the one that this JVM's HTTPS trusts.
 */
package com.priterex.booklib.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {
	static final Pattern DATE = Pattern.compile(" Date=\"([^\"]*)\"");
	static final String[] HOSTS = {"www.updates.example", "www.booklib.example", "www.booksite.example"};
	static SSLContext Tls;
	final File DataDir;
	HttpsServer Server;
	ServerSocket Tunnel;

	public UpdateServer(File DataDir) {
		this.DataDir = DataDir;
	}

	/** Starts on free ports of this machine and returns the port of its tunnel. */
	public int start() throws IOException {
		Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.setHttpsConfigurator(new HttpsConfigurator(Tls()));
		Server.createContext("/android/update/", this::Update);
		Server.createContext("/android/link/", this::Link);
		Server.start();
		Tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Daemon(this::Accept);
		return Tunnel.getLocalPort();
	}

	public void stop() {
		Server.stop(0);
		try {
			Tunnel.close();
		} catch (IOException e) {
		}
	}

	/** Starts the server and points this JVM's HTTPS at it. */
	public static UpdateServer startAsProxy(File DataDir) throws IOException {
		UpdateServer S = new UpdateServer(DataDir);
		int Port = S.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(Port));
		HttpsURLConnection.setDefaultSSLSocketFactory(Tls().getSocketFactory());
		return S;
	}

	/** A key and certificate for the app's host names, which the server uses and this JVM's HTTPS trusts. */
	static synchronized SSLContext Tls() throws IOException {
		if (Tls != null) return Tls;
		try {
			char[] Pass = UUID.randomUUID().toString().toCharArray();
			File Store = File.createTempFile("stubs", ".p12");
			Store.delete();
			Store.deleteOnExit();
			Process P = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keyalg", "RSA", "-alias", "stubs", "-dname", "CN=stubs", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
					"-validity", "7", "-storetype", "PKCS12", "-keystore", Store.getPath(), "-storepass", new String(Pass)).inheritIO().start();
			if (P.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore Keys = KeyStore.getInstance("PKCS12", "SUN");
			try (InputStream In = new FileInputStream(Store)) {
				Keys.load(In, Pass);
			}
			KeyManagerFactory KM = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			KM.init(Keys, Pass);
			TrustManagerFactory TM = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			TM.init(Keys);
			SSLContext C = SSLContext.getInstance("TLS", "SunJSSE");
			C.init(KM.getKeyManagers(), TM.getTrustManagers(), null);
			return Tls = C;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	static void Daemon(Runnable R) {
		Thread T = new Thread(R);
		T.setDaemon(true);
		T.start();
	}

	/** Takes each connection to the tunnel. */
	void Accept() {
		try {
			while (true) {
				Socket In = Tunnel.accept();
				Daemon(() -> Join(In));
			}
		} catch (IOException e) {
			// closed by stop
		}
	}

	/** Answers a CONNECT, whatever host it names, and joins the connection to the server. */
	void Join(Socket Client) {
		try (Socket In = Client; Socket To = new Socket(InetAddress.getLoopbackAddress(), Server.getAddress().getPort())) {
			InputStream I = In.getInputStream();
			// The request's head ends at an empty line.
			for (int Ends = 0, c; Ends < 4 && (c = I.read()) != -1; ) Ends = (c == '\r' || c == '\n') ? Ends + 1 : 0;
			In.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Daemon(() -> Pipe(To, In));
			Pipe(In, To);
		} catch (IOException e) {
		}
	}

	static void Pipe(Socket From, Socket To) {
		try {
			From.getInputStream().transferTo(To.getOutputStream());
			To.shutdownOutput();
		} catch (IOException e) {
		}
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

package com.lordalin.lineup.notification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.lordalin.lineup.utils.Configuration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the notification server that AndroidNotificationService posts the device data to: a
 * small HTTP server on this machine that answers each POST with the reply held in a file, the
 * {"signal":[...]} JSON the game reads, and keeps the form fields of the last POST. Starting it points
 * Configuration.notificationUrl at it; stopping it puts the setting back.
 */
public class NotificationServer {

	private final HttpServer mServer;
	private final File mSignalFile;
	private final String mPreviousUrl = Configuration.notificationUrl;
	private volatile Map<String, String> mLastPost;

	private NotificationServer(File pSignalFile) throws IOException {
		mSignalFile = pSignalFile;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
		Configuration.notificationUrl = url();
	}

	/** Starts the server on a free port; the file is read again for each request. */
	public static NotificationServer start(File pSignalFile) throws IOException {
		return new NotificationServer(pSignalFile);
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/service/notification/index.php";
	}

	/** The form fields of the last POST, or null before any. */
	public Map<String, String> lastPost() {
		return mLastPost;
	}

	public void stop() {
		Configuration.notificationUrl = mPreviousUrl;
		mServer.stop(0);
	}

	private void answer(HttpExchange pExchange) throws IOException {
		byte[] reply = "{}".getBytes("UTF-8");
		int status = 405;
		if ("POST".equals(pExchange.getRequestMethod())) {
			mLastPost = form(read(pExchange.getRequestBody()));
			reply = Files.readAllBytes(mSignalFile.toPath());
			status = 200;
		}
		pExchange.getResponseHeaders().set("Content-Type", "application/json");
		pExchange.sendResponseHeaders(status, reply.length);
		OutputStream out = pExchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static String read(InputStream pIn) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = pIn.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static Map<String, String> form(String pBody) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : pBody.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}
}

/*
 * Sends JSON text to the collection server over HttpURLConnection: fetchConfig GETs /config, and
 * the upload methods POST to /user, /event or /events. Every call goes through request, which
 * returns the status and reply text. post turns that into a call on the EventCallback and, when a
 * servlet is given, also passes the reply's code to it. init must set the key and secret before
 * any request, because request puts both on every call.
 */
package com.mob.analysdk.support;

import android.content.Context;

import com.mob.analysdk.webs.ResultDispatcher;
import com.mob.analysdk.webs.ServiceResultServlet;
import com.mob.tools.utils.Hashon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * HTTP to the collection server, whose base address is the system property analysdk.server.
 * Every request carries the app key and secret.
 */
public class ApiClient {

	/**
	 * Read when the client is made, so a property set afterwards does not change this client's
	 * address.
	 */
	private final String server = System.getProperty("analysdk.server", "http://127.0.0.1:8080");
	private final Hashon hashon = new Hashon();
	private String appkey;
	private String appSecret;

	public ApiClient(Context context) {
	}

	public void init(String appkey, String appSecret) {
		this.appkey = appkey;
		this.appSecret = appSecret;
	}

	public HashMap<String, Object> fetchConfig() throws IOException {
		// Parses the reply text whatever the HTTP status is.
		return hashon.fromJson(request("/config", null)[1]);
	}

	/**
	 * Posts a user event.
	 */
	public void upload(String text, EventCallback callback) {
		post("/user", text, callback, null);
	}

	/**
	 * Posts one event, or a JSON array of events when isBatch; the reply's code also goes to the
	 * servlet through ResultDispatcher.
	 */
	public void upload(String text, boolean isBatch, EventCallback callback, ServiceResultServlet servlet) {
		post(isBatch ? "/events" : "/event", text, callback, servlet);
	}

	/**
	 * A reply with code 200 calls onSuccess. Any other calls onFailure with the JSON text
	 * {"status": HTTP status, "error": reply text} as the message.
	 */
	private void post(String path, String text, EventCallback callback, ServiceResultServlet servlet) {
		String[] reply;
		try {
			reply = request(path, text);
		} catch (IOException e) {
			AnalyLog.getInstance().w(e);
			callback.onFailure(e);
			return;
		}
		String code = ResultDispatcher.parseCode(reply[1]);
		if ("200".equals(code)) {
			// Success is judged by the code that parseCode takes from the reply text, not by the
			// HTTP status, so a 200 status with any other code goes to onFailure.
			callback.onSuccess(hashon.fromJson(reply[1]));
		} else {
			HashMap<String, Object> error = new HashMap<String, Object>();
			// A reply with status 503 and text T becomes the message {"status":503,"error":T}.
			error.put("status", Integer.valueOf(reply[0]));
			error.put("error", reply[1]);
			callback.onFailure(new Throwable(hashon.fromHashMap(error)));
		}
		// Runs after the callback, for success and failure alike.
		if (servlet != null) {
			ResultDispatcher.getInstance().setResultServlet(servlet).dispatch(code);
		}
	}

	/**
	 * POSTs body, or GETs when it is null. Returns the HTTP status and the reply text.
	 */
	private String[] request(String path, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
		try {
			// Ten seconds each to connect and to read; a timeout throws IOException, which post
			// hands to onFailure.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("appkey", appkey);
			conn.setRequestProperty("appsecret", appSecret);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and above carry their text on the error stream, which can be null.
			// The loop then reads nothing and the text is empty.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0; ) {
				text.write(buf, 0, n);
			}
			return new String[] {String.valueOf(status), text.toString("UTF-8")};
		} finally {
			// Runs even when writing or reading throws.
			conn.disconnect();
		}
	}
}

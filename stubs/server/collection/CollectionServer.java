// Stand-in for the collection server, which is not rebuilt here: a small HTTP server on loopback
// for the tests and the example. It answers the config request, keeps every event and user event
// that it receives (failed ones too) and answers {"code":200}, or fails as failNext asks.
package collection;

import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CollectionServer {

	public volatile int maxBatchEvent = 50;
	public volatile int scanInterval = 10;
	public volatile List<String> uploadNetwork = Arrays.asList("wifi", "2g", "3g", "4g", "5g");
	public volatile List<String> disableEvent = new ArrayList<String>();

	private final List<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
	private final List<HashMap<String, Object>> userEvents = new ArrayList<HashMap<String, Object>>();
	private final List<Integer> eventPosts = new ArrayList<Integer>();
	private int failCount;
	private int failStatus;
	private String failText;

	/**
	 * Starts on a free loopback port and returns the base address.
	 */
	public String start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::handle);
		http.start();
		return "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
	}

	/**
	 * The next count uploads are answered with that HTTP status and {"code": code}.
	 */
	public void failNext(int count, int status, int code) {
		failNext(count, status, "{\"code\":" + code + "}");
	}

	/**
	 * The next count uploads are answered with that HTTP status and reply text.
	 */
	public synchronized void failNext(int count, int status, String text) {
		failCount = count;
		failStatus = status;
		failText = text;
	}

	/**
	 * The events received with that name, or all of them when name is null.
	 */
	public synchronized List<HashMap<String, Object>> events(String name) {
		List<HashMap<String, Object>> named = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> event : events) {
			if (name == null || name.equals(event.get("eventName"))) {
				named.add(event);
			}
		}
		return named;
	}

	public synchronized List<HashMap<String, Object>> userEvents() {
		return new ArrayList<HashMap<String, Object>>(userEvents);
	}

	/**
	 * How many events each event upload held, in order.
	 */
	public synchronized List<Integer> eventPosts() {
		return new ArrayList<Integer>(eventPosts);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String text;
		String failed = null;
		try {
			JSONObject reply = new JSONObject();
			synchronized (this) {
				if (path.equals("/config")) {
					reply.put("code", 200).put("config", new JSONObject()
							.put("timestamp", System.currentTimeMillis())
							.put("maxBatchEvent", maxBatchEvent)
							.put("uploadNetwork", new JSONArray(uploadNetwork))
							.put("scanInterval", scanInterval)
							.put("disableEvent", new JSONArray(disableEvent)));
				} else {
					List<HashMap<String, Object>> received = path.equals("/user") ? userEvents : events;
					JSONArray batch = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
					for (int i = 0; i < batch.length(); i++) {
						received.add(new Hashon().fromJson(batch.getJSONObject(i).toString()));
					}
					if (received == events) {
						eventPosts.add(batch.length());
					}
					reply.put("code", 200);
					if (failCount > 0) {
						failCount--;
						status = failStatus;
						failed = failText;
					}
				}
			}
			text = failed != null ? failed : reply.toString();
		} catch (Exception e) {
			status = 400;
			text = String.valueOf(e);
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

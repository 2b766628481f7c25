/* Stand-in for the site's server (its app server can't be had here): an HTTP server on localhost:8080
   that answers the app's calls from what it holds in memory. It does not check the user/pass placeholders. */
package com.cysaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	/** user id to first name */
	public final Map<Integer, String> users = new ConcurrentHashMap<>();
	/** Facebook id to user id */
	public final Map<String, Integer> facebookUsers = new ConcurrentHashMap<>();
	/** registered gcm id to device */
	public final Map<String, String> registrations = new ConcurrentHashMap<>();
	/** gcm id to the user it is bound to */
	public final Map<String, Integer> bindings = new ConcurrentHashMap<>();
	/** reported notifications, as "type id userid" */
	public final List<String> notifyUpdates = new CopyOnWriteArrayList<>();
	private final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public AppServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", this::handle); // no executor: one thread answers the requests in turn
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void addNotification(int id, String shortTitle, String title, String message, String targetLink) throws JSONException {
		notifications.add(new JSONObject().put("id", id).put("short_title", shortTitle).put("title", title)
				.put("message", message).put("target_link", targetLink));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		byte[] body;
		try {
			body = answer(exchange.getRequestURI().getPath(), query).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | NumberFormatException e) {
			body = "{\"action\":0}".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject answer(String path, Map<String, String> query) throws JSONException {
		JSONObject answer = new JSONObject().put("action", 0);
		if (path.equals("/appServer/getNotif")) {
			if (!notifications.isEmpty()) {
				answer.put("action", 1).put("data", new JSONObject().put("0", notifications.get(notifications.size() - 1)));
			}
			return answer;
		}
		if (!path.equals("/_sysApps/AndroidAppServer.php")) {
			return answer;
		}
		String act = String.valueOf(query.get("act"));
		if (act.equals("addRegisteredGCMid")) {
			registrations.put(query.get("gcmid"), query.get("device"));
			answer.put("action", 1);
		} else if (act.equals("bindGCMidWithUserid")) {
			int userId = Integer.parseInt(query.get("userid"));
			if (registrations.containsKey(query.get("gcmid")) && users.containsKey(userId)) {
				bindings.put(query.get("gcmid"), userId);
				answer.put("action", 1).put("result", new JSONObject().put("firstname", users.get(userId)));
			}
		} else if (act.equals("updateNotif")) {
			notifyUpdates.add(query.get("type") + " " + query.get("id") + " " + query.get("userid"));
			answer.put("action", 1);
		} else if (act.equals("loginFacebook")) {
			if (!facebookUsers.containsKey(query.get("fbid"))) {
				int userId = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
				users.put(userId, "");
				facebookUsers.put(query.get("fbid"), userId);
			}
			answer.put("action", 1).put("result", new JSONObject().put("userId", facebookUsers.get(query.get("fbid"))));
		}
		return answer;
	}
}

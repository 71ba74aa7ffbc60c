/*
 * Stand-in for Twitter's OAuth 1.0a and REST 1.1 service, on this machine, for the real signpost
 * and twitter4j clients: request token, a sign-in page that sends the browser back to the app's
 * callback with a verifier, access token, and the REST calls the app makes (credentials, friends'
 * ids, users/show, friendships lookup and create, status update and reply, retweet). Its users,
 * follows and statuses live in memory; a duplicate status answers error 187, and a call with an
 * unknown or revoked token answers 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterServer {
	public static final int PORT = 8766;
	/** The user who signs in on the sign-in page. */
	public static final long ME = 1000;

	/** user id -> screen name */
	public final Map<Long, String> users = new HashMap<Long, String>();
	/** user id -> ids of the users it follows */
	public final Map<Long, Set<Long>> follows = new HashMap<Long, Set<Long>>();
	/** statuses in order: id, user, text, in_reply_to_status_id, retweeted_status_id */
	public final List<JSONObject> statuses = new ArrayList<JSONObject>();
	/** request token -> verifier (null until the user allows the app), and its callback */
	private final Map<String, String> requestTokens = new HashMap<String, String>();
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, Long> accessTokens = new HashMap<String, Long>();
	private final HttpServer server;
	private long lastId = 6000;

	public TwitterServer(int port) throws IOException, JSONException {
		for (long id : new long[] { ME, 1001, 1002, 2001, 2011, 2012, 2014 }) {
			users.put(id, id == ME ? "moi" : "user" + id);
			follows.put(id, new LinkedHashSet<Long>());
		}
		follows.get(ME).add(1001L);
		follows.get(ME).add(1002L);
		follows.get(1001L).add(2001L);
		follows.get(1002L).add(2001L);
		for (long id : new long[] { 5011, 5012, 5021 }) {
			statuses.add(new JSONObject().put("id", id).put("user", 1001).put("text", "Statut " + id));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Revokes every access token, as when the user withdraws the app's access. */
	public synchronized void revokeAccessTokens() {
		accessTokens.clear();
	}

	private static Map<String, String> params(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded == null) {
			return params;
		}
		for (String pair : encoded.split("[&,]")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
			}
		}
		return params;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		query.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth = params(authorization == null ? null : authorization.replaceFirst("^OAuth ", ""));

		// A request token is issued to any caller, because neither the consumer key nor the
		// signature is checked here. Twitter answers 401 to an unknown consumer key or a bad
		// signature.
		if (path.equals("/oauth/request_token")) {
			String token = "rt" + (++lastId);
			requestTokens.put(token, null);
			send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
			callbacks.put(token, oauth.get("oauth_callback"));
		} else if (path.equals("/oauth/authorize")) {
			String token = query.get("oauth_token");
			if (!requestTokens.containsKey(token)) {
				send(exchange, 401, "text/plain", "Unknown request token");
			} else if ("1".equals(query.get("allow"))) {
				String verifier = "v" + (++lastId);
				requestTokens.put(token, verifier);
				exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
				send(exchange, 302, "text/plain", "");
			} else {
				// No password is asked: this page always signs in the fixed user ME, whereas
				// Twitter makes the visitor sign in first.
				send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>Connexion de @" + users.get(ME)
						+ "</p><a href=\"/oauth/authorize?oauth_token=" + token + "&amp;allow=1\">Autoriser l'application</a></body></html>");
			}
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = requestTokens.get(token);
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				send(exchange, 401, "text/plain", "Invalid verifier");
				return;
			}
			requestTokens.remove(token);
			String access = ME + "-at" + (++lastId);
			accessTokens.put(access, ME);
			send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=s" + access + "&user_id=" + ME + "&screen_name=" + users.get(ME));
		} else {
			// Only the access token is looked up here, and the OAuth signature, timestamp and
			// nonce are never verified. Twitter answers 401 when any of these checks fails.
			Long me = accessTokens.get(oauth.get("oauth_token"));
			if (me == null) {
				send(exchange, 401, "text/plain", "Unauthorized");
				return;
			}
			rest(exchange, path.replaceFirst("^/1\\.1/", ""), query, me);
		}
	}

	private void rest(HttpExchange exchange, String call, Map<String, String> params, long me) throws IOException, JSONException {
		if (call.equals("account/verify_credentials.json")) {
			sendJson(exchange, user(me));
		} else if (call.equals("friends/ids.json")) {
			sendJson(exchange, new JSONObject().put("ids", new JSONArray(follows.get(me))).put("next_cursor", 0).put("previous_cursor", 0));
		} else if (call.equals("users/show.json")) {
			long id = Long.parseLong(params.get("user_id"));
			if (!users.containsKey(id)) {
				error(exchange, 404, 50, "User not found.");
				return;
			}
			sendJson(exchange, user(id));
		} else if (call.equals("friendships/lookup.json")) {
			JSONArray result = new JSONArray();
			for (String id : params.get("user_id").split(",")) {
				long other = Long.parseLong(id);
				JSONArray connections = new JSONArray();
				connections.put(follows.get(me).contains(other) ? "following" : "none");
				result.put(user(other).put("connections", connections));
			}
			sendJson(exchange, result);
		} else if (call.equals("friendships/create.json")) {
			// The followed id is not checked against users, so following an unknown user succeeds
			// here, where Twitter answers with an error.
			long id = Long.parseLong(params.get("user_id"));
			follows.get(me).add(id);
			sendJson(exchange, user(id));
		} else if (call.equals("statuses/update.json")) {
			String text = params.get("status");
			for (JSONObject status : statuses) {
				if (status.getLong("user") == me && text.equals(status.optString("text"))) {
					error(exchange, 403, 187, "Status is a duplicate.");
					return;
				}
			}
			JSONObject status = new JSONObject().put("id", ++lastId).put("user", me).put("text", text);
			if (params.containsKey("in_reply_to_status_id")) {
				status.put("in_reply_to_status_id", Long.parseLong(params.get("in_reply_to_status_id")));
			}
			statuses.add(status);
			sendJson(exchange, status(status));
		} else if (call.startsWith("statuses/retweet/")) {
			// The retweeted id is not looked up, so retweeting a status that does not exist
			// succeeds here, whereas Twitter answers with an error.
			long id = Long.parseLong(call.replaceAll("\\D", ""));
			for (JSONObject status : statuses) {
				if (status.getLong("user") == me && status.optLong("retweeted_status_id") == id) {
					error(exchange, 403, 187, "Status is a duplicate.");
					return;
				}
			}
			JSONObject retweet = new JSONObject().put("id", ++lastId).put("user", me).put("retweeted_status_id", id).put("text", "RT");
			statuses.add(retweet);
			sendJson(exchange, status(retweet));
		} else {
			error(exchange, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private JSONObject user(long id) throws JSONException {
		int followers = 0;
		for (Set<Long> followed : follows.values()) {
			followers += followed.contains(id) ? 1 : 0;
		}
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("screen_name", users.get(id))
				.put("name", users.get(id)).put("followers_count", followers);
	}

	private JSONObject status(JSONObject status) throws JSONException {
		return new JSONObject().put("id", status.getLong("id")).put("text", status.getString("text")).put("user", user(status.getLong("user")));
	}

	private static void error(HttpExchange exchange, int httpCode, int code, String message) throws IOException, JSONException {
		JSONArray errors = new JSONArray().put(new JSONObject().put("code", code).put("message", message));
		send(exchange, httpCode, "application/json", new JSONObject().put("errors", errors).toString());
	}

	private static void sendJson(HttpExchange exchange, Object json) throws IOException {
		send(exchange, 200, "application/json", json.toString());
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

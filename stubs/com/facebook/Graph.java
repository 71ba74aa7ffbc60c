/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the in-memory Graph of
 * the user signed in on this device, with the friends, the likes and the posts that requests make.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Graph {
	public static final String ME = "100001";
	/** how many items one page of a list answer holds */
	private static final int PAGE_SIZE = 25;
	private static final String[][] FRIENDS = { { "100002", "Alice" }, { "100003", "Bruno" } };

	/** the permissions the user has granted the app */
	public static final Set<String> granted = new LinkedHashSet<String>();
	/** object id -> ids of the users who like it */
	public static final Map<String, Set<String>> likes = new LinkedHashMap<String, Set<String>>();
	/** object id -> posts (feed) or comments made on it, in order */
	public static final Map<String, List<JSONObject>> edges = new HashMap<String, List<JSONObject>>();
	private static int nextId = 1;

	public static synchronized void reset() {
		granted.clear();
		likes.clear();
		edges.clear();
		nextId = 1;
	}

	static synchronized Response answer(Session session, String path, Bundle params, HttpMethod method) throws JSONException {
		if (session == null || !session.isOpened()) {
			return error(400, 190, "The session is not open");
		}
		if (method == HttpMethod.POST && !granted.contains("publish_stream")) {
			return error(403, 200, "The user hasn't authorized the application to perform this action");
		}
		String[] parts = path.split("/");
		JSONObject result = new JSONObject();
		if (method == HttpMethod.GET && path.equals("me")) {
			result.put("id", ME).put("name", "Moi");
		} else if (method == HttpMethod.GET && path.equals("me/friends")) {
			JSONArray data = new JSONArray();
			for (String[] friend : FRIENDS) {
				data.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
			}
			result.put("data", data);
		} else if (method == HttpMethod.GET && path.equals("me/likes")) {
			// One page from the "after" cursor on, with the cursor of the next page while one is left.
			int after = params == null ? 0 : Integer.parseInt(params.getString("after", "0"));
			int liked = 0;
			JSONArray data = new JSONArray();
			for (Map.Entry<String, Set<String>> entry : likes.entrySet()) {
				if (entry.getValue().contains(ME) && liked++ >= after && data.length() < PAGE_SIZE) {
					data.put(new JSONObject().put("id", entry.getKey()));
				}
			}
			result.put("data", data);
			if (liked > after + data.length()) {
				String next = String.valueOf(after + data.length());
				result.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", next)).put("next", path + "?after=" + next));
			}
		} else if (method == HttpMethod.GET && path.equals("search") && params != null) {
			String id = params.getString("id");
			Set<String> likers = likes.get(id);
			result.put("data", new JSONArray().put(new JSONObject().put("id", id).put("likes", likers == null ? 0 : likers.size())));
		} else if (method == HttpMethod.POST && parts.length == 2 && parts[1].equals("likes")) {
			if (!likes.containsKey(parts[0])) {
				likes.put(parts[0], new LinkedHashSet<String>());
			}
			likes.get(parts[0]).add(ME);
			result.put("success", true);
		} else if (method == HttpMethod.POST && parts.length == 2 && (parts[1].equals("feed") || parts[1].equals("comments"))) {
			String message = params == null ? null : params.getString("message");
			if (message == null || message.length() == 0) {
				return error(400, 100, "Missing message");
			}
			String id = parts[0] + "_" + (nextId++);
			if (!edges.containsKey(parts[0])) {
				edges.put(parts[0], new ArrayList<JSONObject>());
			}
			edges.get(parts[0]).add(new JSONObject().put("id", id).put("from", ME).put("kind", parts[1]).put("message", message));
			result.put("id", id);
		} else {
			return error(400, 803, "Unknown path " + path);
		}
		return new Response(new com.facebook.model.GraphObject(result), null);
	}

	private static Response error(int status, int code, String message) {
		return new Response(null, new FacebookRequestError(status, code, message));
	}
}

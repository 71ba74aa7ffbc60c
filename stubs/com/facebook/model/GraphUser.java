/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a Graph user.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id");
	}
}

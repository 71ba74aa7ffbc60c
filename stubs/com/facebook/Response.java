/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a Graph answer.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	public enum PagingDirection {
		NEXT
	}

	private final GraphObject graphObject;
	private final FacebookRequestError error;
	/** the request that this answers */
	Request request;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** The request for the next page of a paged answer, without a callback, or null on its last page. */
	public Request getRequestForPagedResults(PagingDirection direction) {
		JSONObject paging = graphObject == null ? null : graphObject.getInnerJSONObject().optJSONObject("paging");
		if (paging == null || !paging.has("next")) {
			return null;
		}
		Bundle parameters = new Bundle();
		parameters.putString("after", paging.optJSONObject("cursors").optString("after"));
		return new Request(request.session, request.graphPath, parameters, HttpMethod.GET, null);
	}
}

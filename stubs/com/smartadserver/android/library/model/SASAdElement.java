/*
 * Stand-in for the SmartAdServer display SDK (an ad service, not rebuilt here): a loaded ad.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
	private final String placement;

	public SASAdElement(int siteId, String pageId, int formatId) {
		placement = siteId + "/" + pageId + "/" + formatId;
	}

	public String getPlacement() {
		return placement;
	}
}

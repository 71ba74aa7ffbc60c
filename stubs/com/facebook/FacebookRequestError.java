/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a Graph error.
 */
package com.facebook;

public class FacebookRequestError {
	private final int requestStatusCode;
	private final int errorCode;
	private final String errorMessage;

	public FacebookRequestError(int requestStatusCode, int errorCode, String errorMessage) {
		this.requestStatusCode = requestStatusCode;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getRequestStatusCode() {
		return requestStatusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

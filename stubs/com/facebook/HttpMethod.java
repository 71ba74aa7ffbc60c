/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here).
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}

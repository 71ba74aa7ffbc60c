/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): keeps an active session
 * (a new one when none exists) and reports its changes to the callback while the screen is resumed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null) {
			Session.setActiveSession(new Session());
		}
	}

	public void onResume() {
		if (callback != null) {
			Session.getActiveSession().addCallback(callback);
		}
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(callback);
	}

	public void onDestroy() {
		Session.getActiveSession().removeCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

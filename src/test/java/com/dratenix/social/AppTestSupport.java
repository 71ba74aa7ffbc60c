package com.dratenix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import com.facebook.Graph;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;
import standin.TwitterServer;

/** Starts the stand-in servers around each test and runs the main looper until a condition holds. */
public abstract class AppTestSupport {
	protected BackendServer backend;
	protected TwitterServer twitter;

	protected ActivityController<SocialActivity> app;

	@Before
	public void startServers() throws Exception {
		Session.setActiveSession(null);
		Graph.reset();
		backend = new BackendServer(BackendServer.PORT);
		twitter = new TwitterServer(TwitterServer.PORT);
	}

	@After
	public void stopServers() {
		if (app != null && !app.get().isDestroyed()) {
			app.pause().stop().destroy();
		}
		backend.stop();
		twitter.stop();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The last request the backend got for the action, or null. */
	protected JSONObject lastRequest(String action) {
		for (int i = backend.requests.size() - 1; i >= 0; i--) {
			if (backend.requests.get(i).optString("action").equals(action)) {
				return backend.requests.get(i);
			}
		}
		return null;
	}

	/** Ends the app as the system does when its last screen goes away. */
	protected void destroyApp() {
		app.pause().stop().destroy();
	}

	/** Starts the app as the launcher does and waits until the program list is shown. */
	protected SocialActivity startApp() {
		app = Robolectric.buildActivity(SocialActivity.class).setup();
		return waitForTheList();
	}

	/** Waits until the app's activity shows the loaded program list. */
	protected SocialActivity waitForTheList() {
		SocialActivity activity = app.get();
		waitFor("the program list", () -> {
			android.widget.ListView list = activity.findViewById(R.id.programsList);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		return activity;
	}

	/**
	 * Plays the user's part in the Twitter sign-in that the app has started: runs TwitterActivity
	 * on the sign-in page, allows the app there and hands TwitterActivity's result back.
	 */
	public static void signInToTwitter(Activity activity) throws Exception {
		waitFor("the Twitter sign-in screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		TwitterActivity twitterActivity = Robolectric.buildActivity(TwitterActivity.class, signIn).setup().get();
		WebView web = twitterActivity.findViewById(R.id.webview);
		HttpURLConnection allow = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&allow=1").openConnection();
		allow.setInstanceFollowRedirects(false);
		assertEquals(302, allow.getResponseCode());
		shadowOf(web).getWebViewClient().onPageStarted(web, allow.getHeaderField("Location"), null);
		assertEquals(200, shadowOf(twitterActivity).getResultCode());
		shadowOf(activity).receiveResult(signIn, 200, shadowOf(twitterActivity).getResultIntent());
	}
}

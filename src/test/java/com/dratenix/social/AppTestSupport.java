package com.dratenix.social;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

/** Starts the stand-in backend around each test and runs the main looper until a condition holds. */
public abstract class AppTestSupport {
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer(BackendServer.PORT);
	}

	@After
	public void stopBackend() {
		backend.stop();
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

	/** Starts the app as the launcher does and waits until the program list is shown. */
	protected SocialActivity startApp() {
		ActivityController<SocialActivity> controller = Robolectric.buildActivity(SocialActivity.class).setup();
		SocialActivity activity = controller.get();
		waitFor("the program list", () -> {
			android.widget.ListView list = activity.findViewById(R.id.programsList);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		return activity;
	}
}

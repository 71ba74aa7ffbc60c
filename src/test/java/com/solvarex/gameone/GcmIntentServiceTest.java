/*
 * Robolectric tests of push handling. push broadcasts a GCM receive intent in the app's category,
 * idles the main looper so the receiver runs, takes the service intent the receiver started and
 * checks that it targets GcmIntentService. It then builds that service and calls onHandleIntent
 * directly with the same intent. The tests read the notifications back through the shadow
 * NotificationManager, keyed by notification id.
 */
package com.solvarex.gameone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dratenix.social.SocialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Sends the push as the push service does, and runs the service the receiver hands it to. */
	private void push(Intent push) {
		app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dratenix.social"));
		// Without idling, the broadcast is not delivered and no started service would be found.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		// Robolectric only records started services, so the test runs the handler itself.
		Robolectric.buildIntentService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
	}

	private static Intent message(String json) {
		return new Intent().putExtra("message", json);
	}

	@Test
	public void pushMessageBecomesANotificationThatOpensTheAppWithThePayload() {
		push(message("{\"message\":\"Le Journal commence\",\"smv_payload\":\"show:11\",\"uniq_id\":\"42\"}"));
		push(message("{\"message\":\"Les Voisins commence\",\"smv_payload\":\"show:12\",\"uniq_id\":\"43\"}"));

		// The uniq_id becomes the notification id (42 here, 43 for the second push), so both
		// notifications exist side by side.
		Notification notification = shadowOf(notifications).getNotification(42);
		assertEquals("Dratenix Social", shadowOf(notification).getContentTitle().toString());
		assertEquals("Le Journal commence", shadowOf(notification).getContentText().toString());
		assertEquals("Le Journal commence", shadowOf(notification).getBigText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SocialActivity.class.getName(), open.getComponent().getClassName());
		// The content intent opens SocialActivity and carries the push's smv_payload as the
		// "payload" extra.
		assertEquals("show:11", open.getStringExtra("payload"));
		assertEquals("show:12", shadowOf(shadowOf(notifications).getNotification(43).contentIntent).getSavedIntent().getStringExtra("payload"));
	}

	@Test
	public void missingOrNonNumericUniqIdUsesNotificationOne() {
		push(message("{\"message\":\"Sans id\",\"smv_payload\":\"p\"}"));
		assertEquals("Sans id", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
		push(message("{\"message\":\"Id texte\",\"smv_payload\":\"p\",\"uniq_id\":\"abc\"}"));
		assertEquals("Id texte", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
		// A missing id and "abc" both fall back to id 1. The second push replaces the first,
		// leaving one notification.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void errorTypesShowTheirNotificationsAndAMessageWithoutTextShowsNone() {
		push(new Intent().putExtra("other", "x"));
		push(message("{\"smv_payload\":\"p\"}"));
		// An intent with no "message" extra and a message without text both post nothing.
		assertEquals(0, shadowOf(notifications).size());

		push(new Intent().putExtra("message_type", "send_error"));
		// A send_error type posts its own notification under id 1. Its text here is just the
		// prefix, since the push carries nothing after it.
		assertEquals("Send error: ", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
		push(new Intent().putExtra("message_type", "deleted_messages"));
		assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().startsWith("Deleted messages on server: "));
	}
}

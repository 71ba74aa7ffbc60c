/*
 * Turns incoming cloud messages into notifications that open SocialActivity. onHandleIntent reads
 * the message type and, for ordinary messages, parses the JSON into the fields payload and
 * notificationId. It then calls showNotification, which reads those fields to build the tap intent
 * and the notification id. Both the early return and the normal end release the wake lock through
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.solvarex.gameone;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Kept across messages handled by this instance, so send-error and deleted-message
     * notifications reuse the last id that was set.
     */
    int notificationId = 1;
    /**
     * The "message" extra is a JSON object with the fields
     * "message", "smv_payload" and "uniq_id".
     * uniq_id keeps separate notifications apart.
     */
    String payload = null;
    NotificationCompat.Builder notificationBuilder;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if ("send_error".equals(messageType)) {
                showNotification("Send error: ");
            } else if ("deleted_messages".equals(messageType)) {
                showNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if ("gcm".equals(messageType)) {
                try {
                	// A gcm message without a "message" extra is dropped, and the wake lock is
                	// released before the early return.
                	if(extras.getString("message") == null) {
                		GcmBroadcastReceiver.completeWakefulIntent(intent);
                		return;
                	}
                    // A missing "message" or "smv_payload" key throws JSONException, which is only
                    // logged, so no notification is shown.
                    JSONObject JSONOggetto = new JSONObject(extras.getString("message"));
                    String testo = JSONOggetto.getString("message");
                    payload = JSONOggetto.getString("smv_payload");
                    try{
                    	// Example: uniq_id "42" gives id 42; a missing or non-numeric uniq_id
                    	// falls back to 1, so such messages replace each other's notification.
                    	notificationId = Integer.parseInt(JSONOggetto.getString("uniq_id"));
                    }catch (Exception e){
                    	notificationId = 1;
                    }
                    showNotification(testo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String messaggio) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, SocialActivity.class);

        intent.setAction("notification");
        intent.putExtra("payload", payload);
        // The same payload goes under both extra keys.
        intent.putExtra("payloads", payload);

		// The notification id is the request code, so each notification keeps its own payload;
		// FLAG_UPDATE_CURRENT updates only a notification that replaces one with the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.notify)
	        .setContentTitle(this.getString(R.string.noti_title))	
	        .setStyle(new NotificationCompat.BigTextStyle().bigText(messaggio))
	        .setContentText(messaggio);
		// Tapping the notification removes it.
		builder.setAutoCancel(true);
		// Changes only a separately built notification, not the builder's defaults
		builder.build().defaults |= Notification.DEFAULT_SOUND;
		// The sound comes from this explicit default notification ringtone URI.
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		builder.setContentIntent(contentIntent);
		// Notifying with an id that is already showing replaces that notification, so equal
		// uniq_id values update a single entry.
		notificationManager.notify(notificationId, builder.build());
    }
}

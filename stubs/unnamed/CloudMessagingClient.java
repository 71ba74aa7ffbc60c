/*
 * Stand-in for the push service's client (not rebuilt here): tells the type of a push intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class CloudMessagingClient {
	private static CloudMessagingClient instance;

	public static synchronized CloudMessagingClient getInstance(Context context) {
		if (instance == null) {
			instance = new CloudMessagingClient();
		}
		return instance;
	}

	/** The "message_type" extra, or "gcm" for a plain message without one. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}

/*
 * Passes straight through to PendingIntent.getActivities with an options Bundle, and the
 * TargetApi(16) annotation means callers must check for API level 16 before calling it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

@ae(a = 16)
@TargetApi(16)
class PendingIntentCompat {
    public static PendingIntent getActivities(Context context, int requestCode,
                                              Intent[] intents, int flags, Bundle options) {
        return PendingIntent.getActivities(context, requestCode, intents, flags, options);
    }
}

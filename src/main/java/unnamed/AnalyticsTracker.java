/*
 * Records app analytics in two ways: hits sent through a tracker taken from azz, built with baa
 * builders, and requests to an endpoint whose URL UrlBuilder.buildUrl makes from a string map.
 * View and play events for the endpoint wait in pendingEvents until AppConfig.initialized and
 * sessionOpen are both true. trackNewSession sets sessionOpen, from the String callback of its own
 * request, which also flushes the queue. All state is static and shared, and the constructor reads
 * AppConfig.appContext, appStrings and preferences, so those must be set before this class is
 * first used.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;
    // Initialising the tag creates the singleton as soon as the class is loaded
    private static final String TAG = getInstance().getClass().getSimpleName();

    private static bae tracker;
    private static Context context;
    private static SharedPreferences preferences;

    /**
     * Endpoint event maps waiting for an open session, kept in the order they were tracked.
     */
    private static ArrayList<HashMap> pendingEvents;
    /**
     * Set only by the String callback of a request sent with markSessionOpen, and nothing here
     * sets it back to false.
     */
    public static boolean sessionOpen = false;

    private AnalyticsTracker() {
        context = AppConfig.appContext;

        azz analytics = azz.a(context);
        analytics.b(1);

        tracker = analytics.a(AppConfig.appStrings[AppConfig.AppParam.SMV_AnalyticsID.ordinal()]);
        tracker.a(true);
        tracker.e(true);
        tracker.b(false);

        pendingEvents = new ArrayList<>();
        // Assigns the static field through this, so every static method reads these preferences.
        this.preferences = AppConfig.preferences;
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * The screen hit goes to the tracker at once, while the endpoint copy is sent only when a
     * session is open and is queued otherwise. Flushing first keeps earlier queued events ahead of
     * this one.
     */
    public static void trackView(String name) {
        tracker.b(name);
        tracker.a(new baa.f().a());
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "view");
        params.put("action", "open");
        params.put("resource_value", name);
        if (AppConfig.initialized && sessionOpen) {
            flushPendingEvents();
            sendEvent(params, false);
        } else {
            pendingEvents.add(params);
        }
    }

    /**
     * Goes only to the tracker; nothing is queued or sent to the endpoint.
     */
    public static void trackEvent(String category, String action, String name) {
        tracker.a(new baa.b()
                .a(category)
                .b(action)
                .c(name)
                .a());
    }

    public static void trackPlay(HashMap<String, String> item, String type) {
        HashMap<String, String> eventParams = new HashMap<>();
        // A type beginning with "live" is labelled by live_name under LIVE; any other type goes
        // under VIDEOS as "(id) title", e.g. id 42 and title "Intro" give "(42) Intro".
        if(type.startsWith("live")) {
            tracker.a(new baa.b()
                    .a("LIVE")
                    .b("play")
                    .c(item.get("live_name"))
                    .a());

        } else {
            tracker.a(new baa.b()
                    .a("VIDEOS")
                    .b("play")
                    .c("(" + item.get("id") + ") "
                            + item.get("title"))
                    .a());
        }
        eventParams.put("type", type);
        eventParams.put("action", "play");
        eventParams.put("id", item.get("id"));
        if (AppConfig.initialized && sessionOpen) {
            flushPendingEvents();
            sendEvent(eventParams, false);
        } else {
            pendingEvents.add(eventParams);
        }
    }

    /**
     * Adds endpoint_key to the caller's own map, using the text "null" when no key is stored, so
     * the same map builds the URL and is returned from p(). The second listener only writes an
     * empty log line, and nothing re-queues the map.
     */
    private static void sendEvent(final HashMap<String, String> params, final boolean markSessionOpen) {
        params.put("endpoint_key", preferences.getString
                ("endpoint_key", "null"));
        String url = UrlBuilder.buildUrl(params);
        abi eventRequest = new abi(1, url,
                new aai.b<String>() {
                    @Override
                    public void a(String s) {
                        // The queue is flushed before sessionOpen turns true; flushPendingEvents
                        // does not check the flag, so queued events still go out.
                        if (markSessionOpen) {
                            flushPendingEvents();
                            sessionOpen = true;
                        }
                    }
                }, new aai.a() {
            @Override
            public void a(aan volleyError) {
                Log.d("", "");
            }
        }) {
            @Override
            protected Map<String, String> p() {
                return params;
            }
        };
        AppConfig.requestQueue.a(eventRequest);

    }

    /**
     * Sent at once whatever the session state, and the only call that passes true, so its response
     * is what opens the session.
     */
    public static void trackNewSession() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "endpoint-session");
        params.put("action", "new");
        params.put("client_version", EndpointRegistrar.getClientVersion(context));
        params.put("endpoint_agent", Build.MODEL);
        params.put("os_name", "android");
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("os_language", EndpointRegistrar.getOsLanguage(context));
        params.put("connection_type", EndpointRegistrar.getConnectionType(context));

        sendEvent(params, true);
    }

    /**
     * Never queued, so it goes out even before a session is open.
     */
    public static void trackNotificationOpen() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "notification");
        params.put("action", "open");
        sendEvent(params, false);
    }

    /**
     * sendEvent never adds to pendingEvents, so the loop does not change the list it walks, and
     * clearing afterwards keeps each event from being sent twice.
     */
    private static void flushPendingEvents() {
        if(pendingEvents.size() > 0) {
            for(HashMap<String, String> params : pendingEvents) {
                sendEvent(params, false);
            }
            pendingEvents.clear();
        }
    }
}

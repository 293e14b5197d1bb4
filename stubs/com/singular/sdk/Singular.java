// Small working replacement for the Singular SDK (not served by any registry): session, tracking state and event recording.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Starts a session with the configured key and secret and records every tracked event, with the
 * attributes it would be sent with, in memory (and to android.util.Log when logging is enabled).
 * Events are dropped before init and while all tracking is stopped.
 */
public final class Singular {
    static final String TAG = "Singular";
    static final String REVENUE_EVENT = "__iap__", AD_REVENUE_EVENT = "__ad_revenue__", OPT_IN_EVENT = "__tracking_opt_in__";

    /** One tracked event as it would be sent: its name, its attributes and the session it belongs to. */
    public record Event(String name, Map<String, Object> attributes, String sessionId) {
        public Event {
            attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }
    }

    private static final List<Event> EVENTS = new ArrayList<>();
    private static SingularConfig config;
    private static Context context;
    private static String sessionId;
    private static boolean limitDataSharing;
    private static boolean trackingStopped;

    private Singular() {}

    /**
     * Only this replacement offers this accessor; the Singular SDK has no method that returns the
     * events it has tracked.
     */
    public static synchronized List<Event> getRecordedEvents() { return List.copyOf(EVENTS); }

    /** Starts a new session; throws IllegalArgumentException when context, key or secret is missing. */
    public static synchronized boolean init(Context ctx, SingularConfig cfg) {
        if (ctx == null) throw new IllegalArgumentException("context is required");
        if (cfg == null) throw new IllegalArgumentException("config is required");
        if (cfg.apiKey == null || cfg.apiKey.isEmpty()) throw new IllegalArgumentException("api key is required");
        if (cfg.secret == null || cfg.secret.isEmpty()) throw new IllegalArgumentException("secret is required");
        config = cfg;
        context = ctx;
        if (cfg.limitDataSharing != null) limitDataSharing = cfg.limitDataSharing;
        sessionId = UUID.randomUUID().toString();
        log(Log.INFO, "session " + sessionId + " started for api key " + cfg.apiKey + ", limitDataSharing=" + limitDataSharing);
        return true;
    }

    public static synchronized void limitDataSharing(boolean limit) {
        limitDataSharing = limit;
        log(Log.DEBUG, "limitDataSharing=" + limit);
    }

    public static synchronized boolean getLimitDataSharing() { return limitDataSharing; }

    public static synchronized void stopAllTracking() {
        trackingStopped = true;
        log(Log.INFO, "all tracking stopped");
    }

    public static synchronized void resumeAllTracking() {
        trackingStopped = false;
        log(Log.INFO, "all tracking resumed");
    }

    public static synchronized boolean isAllTrackingStopped() { return trackingStopped; }

    /** Records the user's consent to tracking (as an event, so it reaches the server with the session). */
    public static synchronized void trackingOptIn() {
        record(OPT_IN_EVENT, Map.of());
    }

    public static boolean event(String name) { return record(name, Map.of()); }

    public static boolean eventJSON(String name, JSONObject args) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        if (args != null) {
            for (Iterator<String> it = args.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = args.opt(k);
                // nested JSON is kept as its text so the recorded event stays immutable
                attrs.put(k, v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v == JSONObject.NULL ? null : v);
            }
        }
        return record(name, attrs);
    }

    public static boolean revenue(String currency, double amount) {
        return customRevenue(REVENUE_EVENT, currency, amount);
    }

    public static boolean revenue(String currency, double amount, String productSku, String productName,
                                  String productCategory, int productQuantity, double productPrice) {
        return customRevenue(REVENUE_EVENT, currency, amount, productSku, productName, productCategory, productQuantity, productPrice);
    }

    public static boolean revenue(String currency, double amount, Purchase purchase) {
        return customRevenue(REVENUE_EVENT, currency, amount, purchase);
    }

    public static boolean customRevenue(String eventName, String currency, double amount) {
        Map<String, Object> attrs = revenueAttributes(currency, amount);
        return attrs != null && record(eventName, attrs);
    }

    public static boolean customRevenue(String eventName, String currency, double amount, String productSku, String productName,
                                        String productCategory, int productQuantity, double productPrice) {
        Map<String, Object> attrs = revenueAttributes(currency, amount);
        if (attrs == null) return false;
        attrs.put("pk", productSku);
        attrs.put("pn", productName);
        attrs.put("pc", productCategory);
        attrs.put("pq", productQuantity);
        attrs.put("pp", productPrice);
        return record(eventName, attrs);
    }

    public static boolean customRevenue(String eventName, String currency, double amount, Purchase purchase) {
        Map<String, Object> attrs = revenueAttributes(currency, amount);
        if (attrs == null) return false;
        if (purchase == null) return fail("purchase is required");
        attrs.put("pk", String.join(",", purchase.getProducts()));
        attrs.put("pq", purchase.getQuantity());
        attrs.put("order_id", purchase.getOrderId());
        attrs.put("purchase_token", purchase.getPurchaseToken());
        attrs.put("receipt", purchase.getOriginalJson());
        attrs.put("receipt_signature", purchase.getSignature());
        return record(eventName, attrs);
    }

    /** Records ad revenue: "r" and "pcc" plus every field of the ad data. */
    public static boolean adRevenue(SingularAdData data) {
        if (data == null) return fail("ad data is required");
        Map<String, Object> attrs = revenueAttributes(data.optString(SingularAdData.AD_CURRENCY, null),
                data.optDouble(SingularAdData.AD_REVENUE));
        if (attrs == null) return false;
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            attrs.put(k, data.opt(k));
        }
        return record(AD_REVENUE_EVENT, attrs);
    }

    private static Map<String, Object> revenueAttributes(String currency, double amount) {
        if (currency == null || currency.isEmpty()) { fail("revenue without currency dropped"); return null; }
        if (!Double.isFinite(amount)) { fail("revenue with invalid amount " + amount + " dropped"); return null; }
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("is_revenue_event", true);
        attrs.put("pcc", currency);
        attrs.put("r", amount);
        return attrs;
    }

    private static synchronized boolean record(String name, Map<String, Object> attrs) {
        if (sessionId == null) return fail("not initialized, event " + name + " dropped");
        if (trackingStopped) return fail("all tracking stopped, event " + name + " dropped");
        if (name == null || name.isEmpty()) return fail("event without name dropped");
        Event e = new Event(name, attrs, sessionId);
        // Events stay in this in-memory list and are never sent anywhere, unlike the Singular SDK,
        // which sends them to Singular's servers.
        EVENTS.add(e);
        log(Log.INFO, "event " + e.name() + " " + e.attributes());
        return true;
    }

    private static boolean fail(String msg) {
        log(Log.WARN, msg);
        return false;
    }

    private static synchronized void log(int level, String msg) {
        if (config != null && config.loggingEnabled && level >= config.logLevel) Log.println(level, TAG, msg);
    }
}

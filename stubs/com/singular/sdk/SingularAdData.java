// Small working replacement for the Singular SDK (not served by any registry): ad revenue data.
package com.singular.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON record of one ad impression's revenue; a null value leaves its field out. */
public class SingularAdData extends JSONObject {
    public static final String AD_PLATFORM = "ad_platform", AD_CURRENCY = "ad_currency", AD_REVENUE = "ad_revenue";

    public SingularAdData(String adPlatform, String currency, double revenue) {
        if (adPlatform == null || adPlatform.isEmpty()) throw new IllegalArgumentException("adPlatform is required");
        if (currency == null || currency.isEmpty()) throw new IllegalArgumentException("currency is required");
        if (!Double.isFinite(revenue)) throw new IllegalArgumentException("revenue must be finite: " + revenue);
        set(AD_PLATFORM, adPlatform);
        set(AD_CURRENCY, currency);
        set(AD_REVENUE, revenue);
    }

    public SingularAdData withAdUnitId(String v) { return set("ad_unit_id", v); }
    public SingularAdData withAdUnitName(String v) { return set("ad_unit_name", v); }
    public SingularAdData withImpressionId(String v) { return set("impression_id", v); }
    public SingularAdData withNetworkName(String v) { return set("ad_network_name", v); }
    public SingularAdData withAdPlacementName(String v) { return set("ad_placement_name", v); }
    public SingularAdData withAdType(String v) { return set("ad_type", v); }

    private SingularAdData set(String key, Object value) {
        try {
            put(key, value); // JSONObject.put with null removes the key
        } catch (JSONException e) {
            throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
        }
        return this;
    }
}

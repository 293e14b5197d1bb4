// Stand-in for the Google Mobile Ads SDK (not served): what MobileAds.initialize completes with.
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class InitializationStatus {
    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        this.adapterStatusMap = Collections.unmodifiableMap(new HashMap<>(adapterStatusMap));
    }

    /** Adapter class name to its status. */
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapterStatusMap;
    }

    @Override
    public String toString() {
        return "InitializationStatus" + adapterStatusMap;
    }
}

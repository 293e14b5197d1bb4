// Stand-in for the Google Mobile Ads SDK (not served): an ad request, with the builder calls of both API generations.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps network extras, test devices and the child-directed flag only for toString; unlike the
 * SDK, no getter such as getNetworkExtrasBundle reads them back, and no setting changes what a
 * load returns.
 */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> networkExtras;
    private final List<String> testDevices;
    private final Boolean childDirected;

    private AdRequest(Builder builder) {
        this.networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
        this.testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
        this.childDirected = builder.childDirected;
    }

    @Override
    public String toString() {
        return "AdRequest(extras for " + networkExtras.keySet() + ", test devices " + testDevices
                + ", child directed " + childDirected + ")";
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final List<String> testDevices = new ArrayList<>();
        private Boolean childDirected;

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        /** Older API. */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /** Older API. */
        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

// Stand-in for the Google Mobile Ads SDK (not served): the state of one adapter after initialization.
package com.google.android.gms.ads.initialization;

public final class AdapterStatus {
    private final String description;
    private final int latency;

    public AdapterStatus(String description, int latency) {
        this.description = description;
        this.latency = latency;
    }

    public String getDescription() {
        return description;
    }

    /** Milliseconds the adapter took to initialize. */
    public int getLatency() {
        return latency;
    }

    @Override
    public String toString() {
        return description + " (" + latency + " ms)";
    }
}

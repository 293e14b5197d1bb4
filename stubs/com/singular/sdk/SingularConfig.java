// Small working replacement for the Singular SDK (not served by any registry): session configuration.
package com.singular.sdk;

import android.util.Log;

/** Keeps the api key, secret and the options applied when {@link Singular#init} starts a session. */
public class SingularConfig {
    final String apiKey;
    final String secret;
    boolean loggingEnabled;
    int logLevel = Log.INFO;
    Boolean limitDataSharing; // null: leave the current setting untouched

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }

    /** Lowest android.util.Log priority that is written, e.g. Log.VERBOSE. */
    public SingularConfig withLogLevel(int level) {
        logLevel = level;
        return this;
    }

    public SingularConfig withLimitDataSharing(boolean limit) {
        limitDataSharing = limit;
        return this;
    }
}

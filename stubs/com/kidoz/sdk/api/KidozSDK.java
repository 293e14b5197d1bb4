// Stand-in for the Kidoz SDK entry point (not served by any registry): initialization and the logging switch.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A static, in-memory Kidoz SDK. Its views report readiness only once it is initialized. */
public final class KidozSDK {
  private static volatile boolean initialized;
  private static volatile boolean loggingEnabled;

  private KidozSDK() {
  }

  /** Throws IllegalArgumentException for a null or empty publisher id or token. */
  public static void initialize(Activity activity, String publisherId, String token) {
    if (publisherId == null || publisherId.isEmpty()) {
      throw new IllegalArgumentException("publisher id is empty");
    }
    if (token == null || token.isEmpty()) {
      throw new IllegalArgumentException("security token is empty");
    }
    initialized = true;
  }

  public static void setLoggingEnabled(boolean enabled) {
    loggingEnabled = enabled;
  }

  static boolean isInitialized() {
    return initialized;
  }

  /** Runs r later on the main thread; the views use it for all their callbacks. */
  static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }
}

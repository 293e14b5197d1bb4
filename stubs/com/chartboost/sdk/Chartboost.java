// Stand-in for the Chartboost SDK (not served by any registry): session start, lifecycle, and caching/showing interstitials.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * A static, in-memory Chartboost. startWithAppId starts a session; onDestroy ends it and forgets
 * the app id, the delegate, the cached interstitials and any open one. Delegate calls are posted
 * to the main thread, so they arrive after the call that caused them. The methods may be called
 * from any thread.
 */
public final class Chartboost {
  private static final Object LOCK = new Object();

  private static boolean started;
  private static String appId;
  private static String appSignature;
  private static ChartboostDelegate delegate;
  /** The last lifecycle call: "created", "started", "paused", "resumed", or null. */
  private static String lifecycle;
  private static final Set<String> cached = new HashSet<String>();
  /** The location of the interstitial on screen, or null. */
  private static String openLocation;

  private Chartboost() {
  }

  public static void startWithAppId(Activity activity, String id, String signature) {
    synchronized (LOCK) {
      started = true;
      appId = id;
      appSignature = signature;
    }
  }

  public static void setDelegate(ChartboostDelegate newDelegate) {
    synchronized (LOCK) {
      delegate = newDelegate;
    }
  }

  public static void onCreate(Activity activity) {
    setLifecycle("created");
  }

  public static void onStart(Activity activity) {
    setLifecycle("started");
  }

  public static void onPause(Activity activity) {
    setLifecycle("paused");
  }

  public static void onResume(Activity activity) {
    setLifecycle("resumed");
  }

  /** Ends the session. An open interstitial goes away without any delegate call. */
  public static void onDestroy(Activity activity) {
    synchronized (LOCK) {
      started = false;
      appId = null;
      appSignature = null;
      delegate = null;
      lifecycle = null;
      cached.clear();
      openLocation = null;
    }
  }

  /**
   * Without a started session, or with an empty app id, reports didFailToLoadInterstitial.
   * Otherwise asks shouldRequestInterstitial and, unless refused, caches the location and reports
   * didCacheInterstitial.
   */
  public static void cacheInterstitial(final String location) {
    final CBError.CBImpressionError error;
    synchronized (LOCK) {
      if (!started) {
        error = CBError.CBImpressionError.SESSION_NOT_STARTED;
      } else if (appId == null || appId.isEmpty()) {
        error = CBError.CBImpressionError.INVALID_APP_ID;
      } else {
        error = null;
      }
    }
    post(new Runnable() {
      public void run() {
        ChartboostDelegate d = currentDelegate();
        if (error != null) {
          if (d != null) {
            d.didFailToLoadInterstitial(location, error);
          }
          return;
        }
        if (d != null && !d.shouldRequestInterstitial(location)) {
          return;
        }
        synchronized (LOCK) {
          if (!started) {
            return; // destroyed in the meantime
          }
          cached.add(location);
        }
        if (d != null) {
          d.didCacheInterstitial(location);
        }
      }
    });
  }

  public static boolean hasInterstitial(String location) {
    synchronized (LOCK) {
      return cached.contains(location);
    }
  }

  /**
   * Shows a cached interstitial: asks shouldDisplayInterstitial and, unless refused, removes the
   * location from the cache, opens it and reports didDisplayInterstitial. It stays open until
   * {@link #onBackPressed()}. A location that is not cached reports didFailToLoadInterstitial.
   */
  public static void showInterstitial(final String location) {
    final boolean wasCached = hasInterstitial(location);
    post(new Runnable() {
      public void run() {
        ChartboostDelegate d = currentDelegate();
        if (!wasCached) {
          if (d != null) {
            d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
          }
          return;
        }
        if (d != null && !d.shouldDisplayInterstitial(location)) {
          return;
        }
        synchronized (LOCK) {
          if (!cached.remove(location)) {
            return; // destroyed in the meantime
          }
          openLocation = location;
        }
        if (d != null) {
          d.didDisplayInterstitial(location);
        }
      }
    });
  }

  /**
   * Closes the open interstitial, reporting didDismissInterstitial then didCloseInterstitial, and
   * returns true. Returns false when none is open.
   */
  public static boolean onBackPressed() {
    final String location;
    synchronized (LOCK) {
      location = openLocation;
      openLocation = null;
    }
    if (location == null) {
      return false;
    }
    post(new Runnable() {
      public void run() {
        ChartboostDelegate d = currentDelegate();
        if (d != null) {
          d.didDismissInterstitial(location);
          d.didCloseInterstitial(location);
        }
      }
    });
    return true;
  }

  private static void setLifecycle(String stage) {
    synchronized (LOCK) {
      lifecycle = stage;
    }
  }

  private static ChartboostDelegate currentDelegate() {
    synchronized (LOCK) {
      return delegate;
    }
  }

  private static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }
}

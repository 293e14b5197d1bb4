// Stand-in for the Chartboost SDK's error type (not served by any registry): only the nested impression-error enum.
package com.chartboost.sdk.Model;

/** Holds the reasons an interstitial could not be loaded or shown. */
public final class CBError {
  private CBError() {
  }

  /** Why an interstitial failed to load or show. */
  public enum CBImpressionError {
    /** cacheInterstitial was called before startWithAppId, or after onDestroy. */
    SESSION_NOT_STARTED,
    /** startWithAppId was given an empty or null app id. */
    INVALID_APP_ID,
    /** showInterstitial was called for a location that is not cached. */
    NO_AD_FOUND
  }
}

// Stand-in for the Chartboost SDK's delegate (not served by any registry): the interstitial callbacks, as no-op defaults.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Receives interstitial events from {@link Chartboost}. Every method has a default, so a subclass
 * overrides only what it needs. All calls arrive on the main thread.
 */
public abstract class ChartboostDelegate {

  /** Asked before an interstitial is requested. Returning false cancels the request. */
  public boolean shouldRequestInterstitial(String location) {
    return true;
  }

  /** Asked before a cached interstitial is shown. Returning false leaves it cached and unshown. */
  public boolean shouldDisplayInterstitial(String location) {
    return true;
  }

  public void didCacheInterstitial(String location) {
  }

  public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
  }

  public void didDisplayInterstitial(String location) {
  }

  public void didDismissInterstitial(String location) {
  }

  public void didCloseInterstitial(String location) {
  }

  /** Never called by this stand-in: nothing in it clicks an ad. */
  public void didClickInterstitial(String location) {
  }
}

// Stand-in for the Kidoz SDK's banner listener (not served by any registry): no-op callbacks to override.
package com.kidoz.sdk.api.ui_views.kidoz_banner;

/** Banner events, delivered on the main thread. Every method does nothing unless overridden. */
public class KidozBannerListener {
  public void onBannerReady() {
  }

  public void onBannerShow() {
  }

  public void onBannerHide() {
  }

  /** Never called by this stand-in. */
  public void onBannerContentLoaded() {
  }

  /** Never called by this stand-in. */
  public void onBannerContentLoadFailed() {
  }
}

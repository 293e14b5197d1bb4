// Stand-in for the Kidoz SDK's banner view (not served by any registry): readiness, show and hide.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.view.View;

import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

/**
 * A banner View, hidden (GONE) until shown. Once the SDK is initialized, setting a listener reports
 * onBannerReady (once per banner); showBanner and hideBanner change the visibility and report
 * onBannerShow and onBannerHide. Before the SDK is initialized it does and reports nothing.
 * Callbacks are posted to the main thread and go to the listener set when they run.
 */
public class KidozBanner extends View {
  private KidozBannerListener listener;
  private boolean smartBanner;
  private boolean readyPosted;

  public KidozBanner(Activity activity) {
    super(activity);
    setVisibility(View.GONE);
  }

  public void setIsSmartBanner(boolean isSmartBanner) {
    smartBanner = isSmartBanner;
  }

  public void setKidozBannerListener(KidozBannerListener newListener) {
    listener = newListener;
    if (newListener != null && !readyPosted && KidozSDK.isInitialized()) {
      readyPosted = true;
      KidozSDK.post(new Runnable() {
        public void run() {
          if (listener != null) {
            listener.onBannerReady();
          }
        }
      });
    }
  }

  public void showBanner() {
    if (!KidozSDK.isInitialized()) {
      return;
    }
    setVisibility(View.VISIBLE);
    KidozSDK.post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onBannerShow();
        }
      }
    });
  }

  public void hideBanner() {
    if (!KidozSDK.isInitialized()) {
      return;
    }
    setVisibility(View.GONE);
    KidozSDK.post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onBannerHide();
        }
      }
    });
  }
}

// Stand-in for the Kidoz SDK's feed view (not served by any registry): a plain object that becomes ready and records being shown.
package com.kidoz.sdk.api;

import android.app.Activity;

import com.kidoz.sdk.api.interfaces.IOnFeedViewEventListener;

/**
 * A feed built by {@link Builder}. If the SDK is initialized when it is built, it reports
 * onViewReady, posted to the main thread, to the listener set by then. showView records that the
 * feed is showing (only once the SDK is initialized) and reports nothing.
 */
public class FeedView {
  private IOnFeedViewEventListener listener;
  private boolean showing;

  private FeedView() {
    if (KidozSDK.isInitialized()) {
      KidozSDK.post(new Runnable() {
        public void run() {
          if (listener != null) {
            listener.onViewReady();
          }
        }
      });
    }
  }

  public void setOnFeedViewEventListener(IOnFeedViewEventListener newListener) {
    listener = newListener;
  }

  public void showView() {
    if (KidozSDK.isInitialized()) {
      showing = true;
    }
  }

  /** Builds a {@link FeedView}. */
  public static class Builder {
    public Builder(Activity activity) {
    }

    public FeedView build() {
      return new FeedView();
    }
  }
}

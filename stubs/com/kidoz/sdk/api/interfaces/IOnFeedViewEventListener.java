// Stand-in for the Kidoz SDK's feed view listener (not served by any registry).
package com.kidoz.sdk.api.interfaces;

/** Feed view events, delivered on the main thread. */
public interface IOnFeedViewEventListener {
  void onDismissView();

  void onReadyToShow();

  void onViewReady();
}

// Stand-in for the Kidoz SDK's panel view listener (not served by any registry).
package com.kidoz.sdk.api.interfaces;

/** Panel view events, delivered on the main thread. */
public interface IOnPanelViewEventListener {
  void onPanelViewCollapsed();

  void onPanelViewExpanded();

  void onPanelReady();
}
